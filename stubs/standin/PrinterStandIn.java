/*
 * Stand-in for the Bluetooth printer, a device: it plays the printer at the far end of the app's socket.
 * It keeps what it is sent to print, answers the DeviceCommand requests of com.datecs.api, and, when
 * made in protocol mode, says so and then frames everything as com.datecs.api.printer.ProtocolAdapter
 * describes. Its magnetic stripe reader builds encrypted card data as CryptographyHelper lays out an AES block.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PrinterStandIn implements Runnable {
    private static final int DLE = 0x10;

    private final DataInputStream mFromApp;
    private final OutputStream mToApp;
    private final String mName;
    private final boolean mProtocol;
    private volatile boolean mFramed;
    private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
    private String[] mTracks = {"", "", ""};
    private String mBarcode = "";
    private byte[] mCardData = new byte[0];
    /** The magnetic stripe reader's data key and its version; version 0 is no key. */
    public byte[] key;
    public int keyVersion;

    public PrinterStandIn(InputStream fromApp, OutputStream toApp, String name, boolean protocol) {
        mFromApp = new DataInputStream(fromApp);
        mToApp = toApp;
        mName = name;
        mProtocol = protocol;
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            try {
                if (mFramed) {
                    int channel = mFromApp.readUnsignedByte();
                    byte[] payload = new byte[mFromApp.readUnsignedShort()];
                    mFromApp.readFully(payload);
                    handle(channel, new DataInputStream(new ByteArrayInputStream(payload)));
                } else {
                    handle(1, mFromApp);
                }
            } catch (IOException e) {
                // The app's writing thread ended or its socket closed: wait for the next one
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void handle(int channel, DataInputStream in) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b != DLE) {
                synchronized (mPrinted) {
                    mPrinted.write(b);
                }
                continue;
            }
            int command = in.readUnsignedByte();
            switch (command) {
                case 'P':
                    answer(channel, new byte[]{(byte) (mProtocol ? 1 : 0)});
                    mFramed = mProtocol;
                    return;
                case 'S':
                    answer(channel, new byte[]{0});
                    break;
                case 'I':
                    answer(channel, mName.getBytes(StandardCharsets.UTF_8));
                    break;
                case 'C':
                    int mask = in.readUnsignedByte();
                    String tracks = "";
                    for (int i = 0; i < 3; i++) {
                        tracks += ((mask >> i & 1) != 0 ? mTracks[i] : "") + "\0";
                    }
                    answer(channel, tracks.getBytes(StandardCharsets.UTF_8));
                    break;
                case 'B':
                    answer(channel, mBarcode.getBytes(StandardCharsets.UTF_8));
                    break;
                case 'K':
                    in.readUnsignedByte();
                    answer(channel, new byte[]{0, (byte) keyVersion});
                    break;
                case 'L':
                    byte[] block = new byte[4];
                    in.readFully(block);
                    key = new byte[block[3]];
                    in.readFully(key);
                    keyVersion = block[2];
                    answer(channel, new byte[0]);
                    break;
                case 'R':
                    in.readUnsignedByte();
                    answer(channel, mCardData);
                    break;
                case 'E':
                    in.readUnsignedByte();
                    answer(channel, new byte[0]);
                    break;
                default:
                    answer(channel, new byte[0]);
            }
        }
    }

    private void answer(int channel, byte[] data) throws IOException {
        byte[] answer = new byte[data.length + 2];
        answer[0] = (byte) (data.length >> 8);
        answer[1] = (byte) data.length;
        System.arraycopy(data, 0, answer, 2, data.length);
        send(channel, answer);
    }

    private synchronized void send(int channel, byte[] data) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        if (mFramed) {
            message.write(new byte[]{(byte) channel, (byte) (data.length >> 8), (byte) data.length});
        }
        message.write(data);
        for (int tries = 0; ; tries++) {
            try {
                mToApp.write(message.toByteArray());
                mToApp.flush();
                return;
            } catch (IOException e) {
                // The pipe refuses writes while the last thread that read it has ended, until the app's next read
                if (tries == 250) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** Everything the app sent that was no request, as text. */
    public String printed() {
        synchronized (mPrinted) {
            return new String(mPrinted.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Sends an event [event][value] on channel 0. */
    public void event(char event, boolean value) throws IOException {
        send(0, new byte[]{(byte) event, (byte) (value ? 1 : 0)});
    }

    /** A card swiped on the plain reader; a missing track is "". */
    public void swipe(String track1, String track2, String track3) throws IOException {
        mTracks = new String[]{track1, track2, track3};
        event('C', false);
    }

    /** A card swiped on the encrypting reader: its data is an AES block (type 2) under the reader's key. */
    public void swipeEncrypted(String serialNumber, String track1, String track2, String track3)
            throws IOException, GeneralSecurityException {
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        String fields = String.format("%02X%02X%02X%02X", random[0], random[1], random[2], random[3])
                + "\0" + serialNumber + "\0" + track1 + "\0" + track2 + "\0" + track3 + "\0";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = cipher.doFinal(fields.getBytes(StandardCharsets.UTF_8));
        byte[] block = new byte[encrypted.length + 1];
        block[0] = 2 << 3;
        System.arraycopy(encrypted, 0, block, 1, encrypted.length);
        sendCardData(block);
    }

    /** Card data block [encryption type << 3][data] read by the encrypting reader. */
    public void sendCardData(byte[] block) throws IOException {
        mCardData = block;
        event('C', true);
    }

    public void scan(String barcode) throws IOException {
        mBarcode = barcode;
        event('R', true);
    }
}
