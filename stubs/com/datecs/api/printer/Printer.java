/*
 * Replacement for the Datecs printer SDK's Printer, written from the app's calls: ESC/POS commands
 * and text go to the printer as they are; status, information, card tracks and barcodes are the
 * printer's answers to DeviceCommand requests ('S', 'I', 'C' with a track mask, 'B').
 * The printer answers what it last read at once, so the read timeouts are not needed.
 */
package com.datecs.api.printer;

import com.datecs.api.DeviceCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Printer {
    public interface ConnectionListener {
        void onDisconnect();
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private ConnectionListener mConnectionListener;

    public Printer(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
    }

    public static void setDebug(boolean on) {
        DeviceCommand.debug = on;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void write(byte[] data) throws IOException {
        mOut.write(data);
    }

    public void write(int b) throws IOException {
        mOut.write(b);
    }

    public void flush() throws IOException {
        mOut.flush();
    }

    public void setAlign(int align) throws IOException {
        write(new byte[]{0x1b, 'a', (byte) align});
    }

    public void feedPaper(int dots) throws IOException {
        write(new byte[]{0x1b, 'J', (byte) dots});
    }

    public void reset() throws IOException {
        write(new byte[]{0x1b, '@'});
    }

    public int getStatus() throws IOException {
        return query('S')[0];
    }

    public PrinterInformation getInformation() throws IOException {
        return new PrinterInformation(new String(query('I'), StandardCharsets.UTF_8));
    }

    public String[] readCard(boolean track1, boolean track2, boolean track3, int timeout) throws IOException {
        int mask = (track1 ? 1 : 0) | (track2 ? 2 : 0) | (track3 ? 4 : 0);
        String[] fields = new String(query('C', (byte) mask), StandardCharsets.UTF_8).split("\0", -1);
        String[] tracks = new String[3];
        for (int i = 0; i < 3 && i < fields.length; i++) {
            tracks[i] = fields[i].isEmpty() ? null : fields[i];
        }
        return tracks;
    }

    public String readBarcode(int timeout) throws IOException {
        String barcode = new String(query('B'), StandardCharsets.UTF_8);
        return barcode.isEmpty() ? null : barcode;
    }

    public void close() {
        DeviceCommand.closeQuietly(mIn, mOut);
    }

    private byte[] query(int command, byte... args) throws IOException {
        try {
            return DeviceCommand.send(mIn, mOut, command, args);
        } catch (IOException e) {
            if (mConnectionListener != null) {
                mConnectionListener.onDisconnect();
            }
            throw e;
        }
    }
}
