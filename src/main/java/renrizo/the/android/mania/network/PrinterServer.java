/*
 * Binds TCP port 9100 in the constructor, then accepts connections on one background thread and
 * hands each socket to the listener in accept order. The server never closes an accepted socket
 * itself. close() closes the listening socket, which makes the blocked accept throw and ends the
 * thread.
 */
package renrizo.the.android.mania.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Waits for network printers on the raw printing port and hands each one to its listener.
 */
public class PrinterServer {
    public static final int PORT = 9100;

    private final ServerSocket mServerSocket;

    public PrinterServer(final PrinterServerListener listener) throws IOException {
        mServerSocket = new ServerSocket(PORT);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = mServerSocket.accept();
                        // onConnect runs on the accept thread, so no further connection is
                        // accepted until it returns.
                        listener.onConnect(socket);
                    }
                } catch (IOException e) {
                    // Closed
                }
            }
        });
        t.start();
    }

    public void close() throws IOException {
        mServerSocket.close();
    }
}
