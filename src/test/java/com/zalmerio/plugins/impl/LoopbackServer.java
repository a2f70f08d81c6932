/*
 * Runs an HTTP test double on the loopback interface. The constructor binds a free port, installs
 * one handler for every path and starts serving, so the server is already live when url() is read.
 * Each request is turned into a Call, appended to the shared calls list and then passed to the
 * test's function, whose Reply becomes the response. Tests inspect calls or calls(path)
 * afterwards, and close() stops the server.
 */
package com.zalmerio.plugins.impl;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A JDK HttpServer on a free loopback port: records each request and answers it with the test's function. */
public final class LoopbackServer implements AutoCloseable {

    /**
     * Headers are the exchange's own request headers, and the body is the whole request body
     * decoded as UTF-8.
     */
    public record Call(String method, String path, Map<String, String> query, Headers headers, String body) {
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    public record Reply(int status, String body) {
    }

    /**
     * Copy-on-write because server threads append while the test thread reads.
     */
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoopbackServer(Function<Call, Reply> answer) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The exchange is closed after the reply, including when the test's function throws.
            try (exchange) {
                Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                calls.add(call);
                Reply reply = answer.apply(call);
                byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body, while 0 would tell HttpServer to expect a chunked
                // body of unknown length.
                exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Call> calls(String path) {
        return calls.stream().filter(c -> c.path().equals(path)).toList();
    }

    /**
     * For example, "a=1&b&c=x=y" gives a=1, b="" and c="x=y", because the split keeps any later
     * '='. A repeated key keeps its last value, and a null query gives an empty map.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
