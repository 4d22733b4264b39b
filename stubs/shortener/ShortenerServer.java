// Stand-in for the URL-shortening service that shared categories go through (a server this
// project can't have). It keeps each long URL in memory under a new code, answers
// POST /shorten (form field longUrl) with {"shortUrl": ...}, and redirects
// GET /<code> to its long URL. Start: see README.md.
package shortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ShortenerServer {
    private final HttpServer server;
    private final Map<String, String> urls = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1);

    /** Listens on the loopback address; port 0 takes a free one. */
    public ShortenerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the app's shortener setting. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/shorten") && exchange.getRequestMethod().equals("POST")) {
            String longUrl = formField(readBody(exchange.getRequestBody()), "longUrl");
            String code = Long.toString(next.getAndIncrement(), 36);
            urls.put(code, longUrl);
            send(exchange, 200, "{\"shortUrl\":\"" + json(address() + "/" + code) + "\"}");
        } else {
            String longUrl = urls.get(path.substring(1));
            if (longUrl == null) {
                send(exchange, 404, "{\"error\":\"unknown short URL\"}");
                return;
            }
            exchange.getResponseHeaders().set("Location", longUrl);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return body;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java shortener.ShortenerServer [port]: runs until stopped (port 8089 by default). */
    public static void main(String[] args) throws IOException {
        ShortenerServer server = new ShortenerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("Shortener listening at " + server.address());
    }
}
