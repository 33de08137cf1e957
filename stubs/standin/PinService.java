/*
 * Stand-in for the PIN service, a server we don't have: it answers GET /?pin=PIN with the base URL
 * listed for that PIN in the file it is given (lines "PIN=URL"), else "erro".
 * Run: java stubs/standin/PinService.java PORT FILE
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class PinService {
    public static HttpServer start(int port, String file) throws IOException {
        final Properties urls = new Properties();
        urls.load(Files.newBufferedReader(Paths.get(file)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String pin = query != null && query.startsWith("pin=") ? query.substring(4) : "";
                byte[] body = urls.getProperty(pin, "erro").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("PIN service on port " + args[0]);
    }
}
