/*
 * Stand-in for the NewsFlash ad server, which can't be had here. It serves the placements in its
 * data folder (data/<placement>.json, the JSON array of that placement's ads; an empty array for a
 * placement it has none for) to the POST at /ads, the files of data/media under /media/, and takes
 * the report POSTs at /report. It prints each request it gets and keeps them for the tests.
 *
 * Start it from the project's root: java stubs/adserver/AdServer.java [port] [data folder]
 * and point NewsFlash at it with -Dnewsflash.server=http://localhost:<port>.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private final HttpServer server;
    private final Path data;
    private final List<String[]> received = new ArrayList<>();

    public AdServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AdServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/adserver/data"));
        System.out.println("Stand-in ad server on http://localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the form parameters of each request received at the path, oldest first
     */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> requests = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                requests.add(formParams(request[1]));
            }
        }
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("ad server: " + exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        synchronized (this) {
            received.add(new String[] {path, body});
        }
        byte[] answer = null;
        if (path.equals("/ads")) {
            Path placement = data.resolve(formParams(body).get("placement") + ".json");
            answer = Files.exists(placement) ? Files.readAllBytes(placement) : "[]".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/report")) {
            answer = new byte[0];
        } else if (path.startsWith("/media/") && Files.isRegularFile(data.resolve(path.substring(1)))) {
            answer = Files.readAllBytes(data.resolve(path.substring(1)));
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) {
                out.write(answer);
            }
        }
    }

    private static Map<String, String> formParams(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int idx = pair.indexOf('=');
                String key = idx < 0 ? pair : pair.substring(0, idx);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
