/*
 * Stand-in for the PIN service, a server we don't have. It is reached as an HTTPS proxy: it accepts
 * CONNECT pin-service.example:443 and answers the request GET /?pin=PIN that comes through the TLS
 * tunnel with the base URL listed for that PIN in the file it is given (lines "PIN=URL"), else "erro".
 * Its certificate, for pin-service.example, is made with the JDK's keytool into the PKCS12 key store
 * KEYSTORE (password "changeit") when that file doesn't exist yet; the app's side trusts that file.
 * Run: java stubs/standin/PinService.java PORT FILE KEYSTORE
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PinService {
    public static final String PASSWORD = "changeit";

    /** Answers on the port (0: any free one) until the returned socket is closed. */
    public static ServerSocket start(int port, String file, String keystore) throws Exception {
        final Properties urls = new Properties();
        urls.load(Files.newBufferedReader(Paths.get(file)));
        if (!Files.exists(Paths.get(keystore))) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "pin-service", "-keyalg", "RSA", "-dname", "CN=pin-service.example",
                    "-ext", "SAN=dns:pin-service.example", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", keystore, "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keys = keyStore(keystore);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final SSLSocketFactory factory = tls.getSocketFactory();
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket tunnel = server.accept()) {
                        readRequestLine(tunnel.getInputStream());
                        tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        try (SSLSocket request = (SSLSocket) factory.createSocket(tunnel, null, tunnel.getPort(), true)) {
                            request.setUseClientMode(false);
                            String target = readRequestLine(request.getInputStream()).split(" ")[1];
                            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
                            String pin = query.startsWith("pin=") ? query.substring(4) : "";
                            byte[] body = urls.getProperty(pin, "erro").getBytes(StandardCharsets.UTF_8);
                            request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            request.getOutputStream().write(body);
                        }
                    } catch (IOException | RuntimeException e) {
                        if (!server.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The key store that start() uses, with the service's key and certificate. */
    public static KeyStore keyStore(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    /** Reads a request's head and returns its first line. */
    private static String readRequestLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Request ended early");
            }
            head.append((char) b);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("PIN service on port " + args[0]);
        Thread.currentThread().join();
    }
}
