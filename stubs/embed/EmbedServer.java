// Stand-in for the canlitv.com embed pages, which can't be reached here: serves on 127.0.0.1
// GET /embed/?id=N as a page whose player script names channel N's stream on this server, and
// 404 for any other path; port 0 takes any free port.
package embed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EmbedServer {

    private final HttpServer server;

    public EmbedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        byte[] body;
        if (exchange.getRequestURI().getPath().equals("/embed/") && query != null && query.matches("id=\\d+")) {
            String base = "http://127.0.0.1:" + port();
            String id = query.substring(3);
            body = ("<html><body><div id=\"player\"></div>\n<script>\nvar player = new Player({\n"
                    + "  file: \"" + base + "/live/" + id + "/index.m3u8\",\n"
                    + "  image: \"" + base + "/poster/" + id + ".jpg\"\n"
                    + "});\n</script></body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "Not found\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
