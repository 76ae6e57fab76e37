package com.dralelix.xee.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the car platform's servers, which can't be had here: an HTTP server on loopback.
 * GET /cardb/{serial} answers the SDK's car-database request with the XML file named {serial}.xml
 * in its folder, or 404; GET /timesync?serialCode=... answers the time request with the current
 * time in seconds, Base64-encoded, as ServerClient.syncTime reads it.
 */
public final class CarPlatformServer {

    private final HttpServer server;

    public CarPlatformServer(final File carDatabases) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cardb/", exchange -> {
            String serial = exchange.getRequestURI().getPath().substring("/cardb/".length());
            File xml = new File(carDatabases, serial + ".xml");
            if (xml.isFile()) answer(exchange, 200, Files.readAllBytes(xml.toPath()));
            else answer(exchange, 404, new byte[0]);
        });
        server.createContext("/timesync", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query == null || !query.startsWith("serialCode=")) {
                answer(exchange, 400, new byte[0]);
                return;
            }
            String seconds = String.valueOf(System.currentTimeMillis() / 1000);
            answer(exchange, 200, Base64.getEncoder().encode(seconds.getBytes(StandardCharsets.UTF_8)));
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String base() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** The URL to which the serial is appended. */
    public String cardDbUrl() {
        return base() + "/cardb/";
    }

    public String timeSyncUrl() {
        return base() + "/timesync";
    }

    public void stop() {
        server.stop(0);
    }
}
