/*
 * Replacement for the Datecs printer SDK, which no registry here serves, written from the app's calls.
 * The SDK's classes send their requests and read the answers with this exchange, the replacement's own:
 * request [DLE][command][arguments], answer [length, 2 bytes, high first][data].
 */
package com.datecs.api;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeviceCommand {
    public static final int DLE = 0x10;
    public static boolean debug;

    public static byte[] send(InputStream in, OutputStream out, int command, byte... args) throws IOException {
        byte[] request = new byte[args.length + 2];
        request[0] = DLE;
        request[1] = (byte) command;
        System.arraycopy(args, 0, request, 2, args.length);
        out.write(request);
        out.flush();
        DataInputStream din = new DataInputStream(in);
        byte[] answer = new byte[din.readUnsignedShort()];
        din.readFully(answer);
        if (debug) {
            Log.d("DeviceCommand", (char) command + " answered " + answer.length + " bytes");
        }
        return answer;
    }

    public static void closeQuietly(InputStream in, OutputStream out) {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException e) {
            // Already closed
        }
    }
}
