/*
 * Callback interface whose single method is handed a Socket when a connection occurs.
 */
package renrizo.the.android.mania.network;

import java.net.Socket;

public interface PrinterServerListener {
    void onConnect(Socket socket);
}
