/*
 * Stand-in for the licence server that SplashActivity asks (GET /api/auth?device_id=...). It runs
 * on loopback and always refuses: every answer is {"status":"denied"}. Point the app at it with
 * the "auth_server" setting in the "auth" preferences, e.g. http://127.0.0.1:3003.
 * Run alone: java stubs/robolectric/com/car/supercarsound/host/LicenceServer.java [port]
 */
package com.car.supercarsound.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer {
    private final HttpServer server;
    /** The query string of every request, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    private LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/auth", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = "{\"status\":\"denied\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts on the given loopback port; 0 takes a free one. */
    public static LicenceServer start(int port) throws IOException {
        return new LicenceServer(port);
    }

    /** The address to store as "auth_server". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3003);
        System.out.println("licence server stand-in at " + s.url() + " (always refuses)");
    }
}
