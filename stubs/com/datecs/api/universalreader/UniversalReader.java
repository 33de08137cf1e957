/*
 * Replacement for the Datecs printer SDK's UniversalReader: the app only builds it on its channel.
 */
package com.datecs.api.universalreader;

import java.io.InputStream;
import java.io.OutputStream;

public class UniversalReader {
    private final InputStream mIn;
    private final OutputStream mOut;

    public UniversalReader(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
    }
}
