/*
 * Serves fixed replies on loopback so tests can count requests and hold a download partway. Each
 * request bumps requests, and the path then picks the reply. The slow branch sends part of its
 * body and then waits on release, which a test or stop counts down. body rebuilds the same bytes
 * for a path, so a test can compare a download against it.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP server on loopback: /audio/NAME answers 1000 bytes of audio/mpeg, /page.html text/html,
 * /slow.mp3 6 MiB of which the last 4 MiB wait for release, anything else 404.
 */
final class TestHttpServer {
    /**
     * 6 << 20 is 6,291,456 bytes, which is 6 MiB.
     */
    static final int SLOW_LENGTH = 6 << 20;

    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 makes the system pick a free port, which uri later reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] body(String path) {
        byte[] body = new byte[1000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (path.hashCode() + i);
        return body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/audio/")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 1000);
                out.write(body(path));
            } else if (path.equals("/page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 5);
                out.write("<p/>\n".getBytes());
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SLOW_LENGTH);
                // Flushing the first 2 MiB lets the client see progress before the wait.
                out.write(new byte[2 << 20]);
                out.flush();
                // After 20 seconds without release, the rest is sent anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[SLOW_LENGTH - (2 << 20)]);
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }
}
