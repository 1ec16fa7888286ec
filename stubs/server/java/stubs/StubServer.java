/*
 * Part of the replacement servers (see ReplacementServers): a plain HTTP server on a loopback
 * port that serves data files from stubs/server/data, with "{{base}}" in them replaced by its own
 * address, and hands every other request to its subclass.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public abstract class StubServer {
    static final File ROOT = new File(System.getProperty("user.dir"), "stubs/server/data");

    private HttpServer server;
    private int port;
    private volatile java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(0);

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Takes the server off its port, or back onto the same port. */
    public void setDown(boolean down) throws IOException {
        if (down) {
            stop();
        } else {
            start();
        }
    }

    /** Keeps every answer back, as a slow network does, until called again with false. */
    public void hold(boolean on) {
        if (on) {
            held = new java.util.concurrent.CountDownLatch(1);
        } else {
            held.countDown();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            held.await();
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int at = pair.indexOf('=');
                    if (at > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                    }
                }
            }
            String body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            handle(exchange, path, query, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    protected abstract void handle(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception;

    protected String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", baseUrl());
    }

    protected void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("No such file: " + file.getName()).getBytes(StandardCharsets.UTF_8));
        } else if (file.getName().endsWith(".json")) {
            sendJson(exchange, read(file));
        } else {
            String type = file.getName().endsWith(".png") ? "image/png"
                    : file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    protected void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    protected void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
