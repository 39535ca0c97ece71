// Stand-in for SoundCloud's web API: a small HTTP server on loopback over a folder of data.
package com.soundcloud.api;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public final class SoundCloudApiServer implements AutoCloseable {
    private final Path data;
    private final Map<String, JsonObject> resolve = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "soundcloud-api"); t.setDaemon(true); return t; });
    private final HttpServer server;

    private SoundCloudApiServer(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(this.data.resolve("resolve"), "*.json")) {
            for (Path p : ds) { JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject(); resolve.put(o.get("permalink_url").getAsString(), o); }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SoundCloudApiServer start(Path data) throws IOException { return new SoundCloudApiServer(data); }
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    @Override public void close() { server.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String p = ex.getRequestURI().getPath();
            if (p.equals("/resolve")) {
                // Only the url parameter is read, matched exactly against permalink_url;
                // SoundCloud's API also expects a client_id, which this server never checks.
                JsonObject o = resolve.get(url(ex.getRequestURI().getRawQuery()));
                if (o == null) ex.sendResponseHeaders(404, -1); else json(ex, o.deepCopy());
                return;
            }
            Path f = p.contains("..") ? null : data.resolve(p.substring(1)).normalize();
            if (f != null && !Files.isRegularFile(f)) f = data.resolve(p.substring(1) + ".json").normalize();
            if (f == null || !f.startsWith(data) || !Files.isRegularFile(f)) { ex.sendResponseHeaders(404, -1); return; }
            String n = f.getFileName().toString();
            if (n.endsWith(".json")) { json(ex, JsonParser.parseString(Files.readString(f))); return; }
            ex.getResponseHeaders().set("Content-Type", n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream");
            ex.sendResponseHeaders(200, Files.size(f));
            Files.copy(f, ex.getResponseBody());
        }
    }

    private static String url(String query) {
        if (query != null) for (String s : query.split("&")) if (s.startsWith("url=")) return URLDecoder.decode(s.substring(4), StandardCharsets.UTF_8);
        return null;
    }

    private void json(HttpExchange ex, JsonElement e) throws IOException {
        byte[] b = abs(e).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private JsonElement abs(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(abs(en.getValue()));
        else if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); for (int i = 0; i < a.size(); i++) a.set(i, abs(a.get(i))); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) return new JsonPrimitive(address() + e.getAsString());
        return e;
    }
}
