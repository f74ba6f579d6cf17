/*
 * Stand-in for the lesson server, for the tests only (not in the app). See README.md.
 * A small HTTP server on the JDK's com.sun.net.httpserver, on a free loopback port, serving the
 * calls the app makes: login, server lookup, live list, liveplay, record list and version.
 * Accounts, server names, classes, recordings and the version come from a JSON data file (see
 * lessons.json beside this folder); a token is issued at login and checked on every later call.
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests are routed by the exact path plus raw query string, so
 * "/i_cloudmate/liveaction?stugetlive=" matches but the same path without the trailing "=" gets a
 * bare 404. Bodies are read as URL-encoded forms, and a pair with no key is dropped. The live
 * list, liveplay and record list first check that the sent tokenId maps to the sent userId; if it
 * doesn't, they answer errorCode 10005. Server lookup answers this server's own URL for any name
 * in "servers". A JSON error becomes an IOException. The constructor starts the server, so it is
 * listening on return until stop().
 */
public class LessonServer {
    private static final int TOKEN_INVALID = 10005;

    private final JSONObject data;
    private final HttpServer server;
    // tokenId -> userId
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public LessonServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String call = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery();
        JSONObject answer;
        try {
            switch (call) {
                case "/i_cloudmate/mobile/StudentLogin.action?login=":
                    answer = login(form);
                    break;
                case "/cloudmate/mobile/Common.action?getServer=":
                    answer = lookUpServer(form.get("name"));
                    break;
                case "/i_cloudmate/mobile/Common.action?getVersion=":
                    answer = new JSONObject(data.getJSONObject("version").toString()).put("errorCode", 0);
                    break;
                case "/i_cloudmate/liveaction?stugetlive=":
                    answer = authorized(form) ? list("liveList", data.getJSONArray("live")) : tokenInvalid();
                    break;
                case "/i_cloudmate/liveaction?liveplay=":
                    answer = authorized(form) ? livePlay(form.get("liveId")) : tokenInvalid();
                    break;
                case "/i_cloudmate/liverec?stugetrec=":
                    answer = authorized(form) ? list("recList", data.getJSONArray("records")) : tokenInvalid();
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("account").equals(form.get("account"))
                    && account.getString("pwd").equals(form.get("pwd"))) {
                String tokenId = UUID.randomUUID().toString();
                tokens.put(tokenId, account.getString("userId"));
                return new JSONObject().put("resultCode", 1).put("tokenId", tokenId)
                        .put("userId", account.getString("userId")).put("userName", account.getString("userName"));
            }
        }
        return new JSONObject().put("resultCode", 0).put("msg", "Wrong account or password");
    }

    private JSONObject lookUpServer(String name) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getString(i).equals(name)) {
                return new JSONObject().put("errorCode", 0).put("url", getUrl());
            }
        }
        return new JSONObject().put("errorCode", 1);
    }

    private boolean authorized(Map<String, String> form) {
        String userId = tokens.get(String.valueOf(form.get("tokenId")));
        return userId != null && userId.equals(form.get("userId"));
    }

    private JSONObject tokenInvalid() throws JSONException {
        return new JSONObject().put("errorCode", TOKEN_INVALID);
    }

    private JSONObject list(String name, JSONArray items) throws JSONException {
        return new JSONObject().put("errorCode", 0).put(name, items);
    }

    private JSONObject livePlay(String liveId) throws JSONException {
        JSONArray live = data.getJSONArray("live");
        for (int i = 0; i < live.length(); i++) {
            if (String.valueOf(live.getJSONObject(i).getInt("id")).equals(liveId)) {
                return new JSONObject().put("errorCode", 0);
            }
        }
        return new JSONObject().put("errorCode", 1);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
