/*
 * Stand-in: the base of the small HTTP servers that stand in for the servers the code names
 * (uc.game.example, api.ad-network.example, api.adserver.example). stubs/hosts points those hosts
 * at 127.0.0.1, and each server listens there on the port of the code's addresses: 80 for HTTP,
 * 443 for HTTPS. It serves files under /files/ with Range requests honoured, and records every
 * request it answers.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, File> files = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** Serves the file at SCHEME://HOST_NAME/files/NAME, and returns that address. */
    public String serve(String hostName, String name, File file) {
        files.put(name, file);
        return scheme() + "://" + hostName + "/files/" + name;
    }

    protected String scheme() {
        return "http";
    }

    protected HttpServer create() throws IOException {
        return HttpServer.create(new InetSocketAddress(HOST, PORT), 16);
    }

    /** Answers a request for a path other than /files/. */
    protected abstract void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException;

    public StandInServer start() throws IOException {
        server = create();
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestURI().toString());
                if (path.startsWith("/files/")) {
                    sendFile(exchange, files.get(path.substring("/files/".length())));
                } else {
                    answer(exchange, path, query(exchange.getRequestURI().getRawQuery()));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests answered so far, as path and query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    protected static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        send(exchange, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Only a single range in the form bytes=START- or bytes=START-END is honoured. A suffix
        // range such as bytes=-500, or a list of ranges, gets the whole file with 200, which HTTP
        // allows because a server may ignore Range. So a client that sends those forms gets the
        // full body here, while a server that supports them would answer 206.
        if (m == null || !m.matches()) {
            send(exchange, 200, "application/octet-stream", data);
            return;
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
        if (start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[end - start + 1];
        System.arraycopy(data, start, part, 0, part.length);
        send(exchange, 206, "application/octet-stream", part);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
