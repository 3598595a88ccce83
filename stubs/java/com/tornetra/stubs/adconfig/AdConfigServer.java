// Stand-in for the app's ad-config server; not the real service, it serves a local JSON file. See README.
package com.tornetra.stubs.adconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Answers GET /api/ad/config?packageName=... with {"code":0,"data":<config file>}. */
public final class AdConfigServer {

    private final HttpServer server;
    private final Path configFile;

    private AdConfigServer(HttpServer server, Path configFile) {
        this.server = server;
        this.configFile = configFile;
    }

    /** Port 0 picks any free port. */
    public static AdConfigServer start(int port, Path configFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        AdConfigServer s = new AdConfigServer(http, configFile);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"/api/ad/config".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
        } else if (!hasPackageName(ex.getRequestURI().getRawQuery())) {
            send(ex, 400, "{\"code\":400,\"msg\":\"packageName required\"}");
        } else {
            // Read fresh on each request, so the file can be edited while the server runs.
            String data = "";
            try {
                data = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8).trim();
            } catch (IOException ignored) {
            }
            if (data.startsWith("{")) {
                send(ex, 200, "{\"code\":0,\"data\":" + data + "}");
            } else {
                send(ex, 500, "{\"code\":500,\"msg\":\"config file unreadable or not a JSON object\"}");
            }
        }
    }

    private static boolean hasPackageName(String query) {
        if (query == null) {
            return false;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("packageName=") && pair.length() > "packageName=".length()) {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Args: config file, optional port (default 8089). */
    public static void main(String[] args) throws IOException {
        AdConfigServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8089, Paths.get(args[0]));
        System.out.println("ad-config server at " + s.baseUrl() + " serving " + args[0]);
    }
}
