package com.lorlabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's notice server (not available here): a plain HTTP server on 127.0.0.1.
 * GET /api/notice/initNotice answers {"errCode":..,"data":{"is_notice":..,"is_dot":..,"path":..}}
 * from what {@link #serve} was given, and GET {path} answers the notice page.
 */
public class NoticeServer {
    private final HttpServer server;
    private volatile int errCode;
    private volatile boolean isNotice, isDot;
    private volatile String path = "", page = "";
    private volatile int initRequests;
    private volatile String lastQuery;

    /** Starts at once on 127.0.0.1:port; 0 takes any free port. */
    public NoticeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What the server answers from now on; path (starting with "/") is where page is served. */
    public NoticeServer serve(int errCode, boolean isNotice, boolean isDot, String path, String page) {
        this.errCode = errCode;
        this.isNotice = isNotice;
        this.isDot = isDot;
        this.path = path;
        this.page = page;
        return this;
    }

    /** The config's noticeBaseUrl, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many initNotice requests arrived. */
    public int getInitRequests() {
        return initRequests;
    }

    /** Query string of the last initNotice request. */
    public String getLastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestPath = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        if ("/api/notice/initNotice".equals(requestPath)) {
            initRequests++;
            lastQuery = exchange.getRequestURI().getRawQuery();
            body = "{\"errCode\":" + errCode + ",\"data\":{\"is_notice\":" + isNotice + ",\"is_dot\":" + isDot
                    + ",\"path\":\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
        } else if (requestPath.equals(path)) {
            type = "text/html; charset=utf-8";
            body = page;
        } else {
            status = 404;
            body = "{\"errCode\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
