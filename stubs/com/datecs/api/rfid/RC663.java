/*
 * Replacement for the Datecs printer SDK's RC663 contactless reader, written from the app's calls:
 * enable and disable are the DeviceCommand requests 'N' and 'D'.
 */
package com.datecs.api.rfid;

import com.datecs.api.DeviceCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RC663 {
    public interface CardListener {
        void onCardDetect(ContactlessCard card);
    }

    private final InputStream mIn;
    private final OutputStream mOut;
    private CardListener mCardListener;

    public RC663(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
    }

    public void setCardListener(CardListener listener) {
        mCardListener = listener;
    }

    public void enable() throws IOException {
        DeviceCommand.send(mIn, mOut, 'N');
    }

    public void disable() throws IOException {
        DeviceCommand.send(mIn, mOut, 'D');
    }

    public void close() {
        DeviceCommand.closeQuietly(mIn, mOut);
    }
}
