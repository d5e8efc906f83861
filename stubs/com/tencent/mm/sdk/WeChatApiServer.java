package com.tencent.mm.sdk;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for WeChat's web API at https://api.weixin.qq.com (not reachable here): a plain HTTP server on
 * 127.0.0.1 that this process's https://api.weixin.qq.com URLs are routed to. GET /sns/oauth2/access_token
 * trades a user's code (once) for a token and openid when the app id and secret are the ones it was given;
 * GET /sns/userinfo answers the profile for a token it issued. Anything else gets WeChat's errcode/errmsg JSON.
 * It has no user until a test's own call to {@link #addUser}.
 */
public class WeChatApiServer {
    private static final String HOST = "api.weixin.qq.com";
    /** The port HOST goes to; a system property, as the URL handler is one for the whole JVM. */
    private static final String PORT_PROPERTY = "wechat.api.port";

    private final HttpServer server;
    private final String appId, appSecret;
    /** code -> {openid, nickname} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> {openid, nickname} */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    /** Starts at once on 127.0.0.1:port (0 takes any free port) and routes HOST here. */
    public WeChatApiServer(int port, String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        route(server.getAddress().getPort());
    }

    /** Test control: WeChat gives this user's app the code after sign-in. */
    public WeChatApiServer addUser(String code, String openId, String nickname) {
        codes.put(code, new String[]{openId, nickname});
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Installs the https handler once; every host but HOST keeps the JDK's handler. */
    private static synchronized void route(int port) throws IOException {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) return;
        final URL jdkHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equals(u.getHost())) {
                    return new URL(jdkHttps, u.toString()).openConnection();
                }
                return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + u.getFile()).openConnection();
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        Uri request = Uri.parse(exchange.getRequestURI().toString());
        String path = request.getPath();
        JSONObject body = new JSONObject();
        try {
            if ("/sns/oauth2/access_token".equals(path)) {
                String[] user = null;
                if (!appId.equals(request.getQueryParameter("appid"))) {
                    body.put("errcode", 40013).put("errmsg", "invalid appid");
                } else if (!appSecret.equals(request.getQueryParameter("secret"))) {
                    body.put("errcode", 40125).put("errmsg", "invalid appsecret");
                } else if (!"authorization_code".equals(request.getQueryParameter("grant_type"))
                        || (user = codes.remove(String.valueOf(request.getQueryParameter("code")))) == null) {
                    body.put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, user);
                    // Tokens here never expire despite expires_in, and no refresh_token or scope
                    // is given, unlike WeChat.
                    body.put("access_token", token).put("expires_in", 7200).put("openid", user[0]);
                }
            } else if ("/sns/userinfo".equals(path)) {
                String[] user = tokens.get(String.valueOf(request.getQueryParameter("access_token")));
                if (user == null || !user[0].equals(request.getQueryParameter("openid"))) {
                    body.put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid");
                } else {
                    // Only openid and nickname here; WeChat's userinfo also gives fields such as
                    // sex, city and headimgurl.
                    body.put("openid", user[0]).put("nickname", user[1]);
                }
            } else {
                body.put("errcode", 40066).put("errmsg", "invalid url");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
