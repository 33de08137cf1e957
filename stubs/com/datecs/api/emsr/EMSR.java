/*
 * Replacement for the Datecs printer SDK's encrypted magnetic stripe reader, written from the app's calls.
 * Each call is a DeviceCommand request to the reader: 'K' key id (answer [tampered][version]),
 * 'L' key exchange block, 'E' encryption type, 'N' enable, 'R' tracks (answer: the card data block).
 */
package com.datecs.api.emsr;

import com.datecs.api.DeviceCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EMSR {
    public static class EMSRKeyInformation {
        public final boolean tampered;
        public final int version;

        EMSRKeyInformation(boolean tampered, int version) {
            this.tampered = tampered;
            this.version = version;
        }
    }

    private final InputStream mIn;
    private final OutputStream mOut;

    public EMSR(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
    }

    public static void setDebug(boolean on) {
        DeviceCommand.debug = on;
    }

    public EMSRKeyInformation getKeyInformation(int keyId) throws IOException {
        byte[] answer = DeviceCommand.send(mIn, mOut, 'K', (byte) keyId);
        return new EMSRKeyInformation(answer[0] != 0, answer[1] & 0xff);
    }

    public void loadKey(byte[] keyData) throws IOException {
        DeviceCommand.send(mIn, mOut, 'L', keyData);
    }

    public void setEncryptionType(int type) throws IOException {
        DeviceCommand.send(mIn, mOut, 'E', (byte) type);
    }

    public void enable() throws IOException {
        DeviceCommand.send(mIn, mOut, 'N');
    }

    public byte[] readCardData(int tracks) throws IOException {
        return DeviceCommand.send(mIn, mOut, 'R', (byte) tracks);
    }

    public void close() {
        DeviceCommand.closeQuietly(mIn, mOut);
    }
}
