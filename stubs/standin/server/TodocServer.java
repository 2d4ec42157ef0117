/*
 * Stand-in for the app's own server, which is not here: an in-process HTTP server on a free port of this
 * machine, serving the pages and /api calls the app makes, with its state (accounts, markets, likes,
 * follows, push keys, version code) kept in memory and seeded from server-data.json beside it.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class TodocServer {
    private static final int FORGOT_LIMIT = 3;

    private final HttpServer server;
    public int versionCode;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> markets = new ArrayList<>();
    private final List<String> likes = new ArrayList<>();
    private final List<String> follows = new ArrayList<>();
    private final Map<String, Integer> forgotCount = new HashMap<>();
    public final Map<Integer, String> pushKeys = new HashMap<>();
    public final List<String> requests = new ArrayList<>();

    public TodocServer() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = TodocServer.class.getResourceAsStream("server-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        versionCode = data.getInt("version_code");
        for (int i = 0; i < data.getJSONArray("users").length(); i++) users.add(data.getJSONArray("users").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("markets").length(); i++) markets.add(data.getJSONArray("markets").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("likes").length(); i++) {
            JSONObject like = data.getJSONArray("likes").getJSONObject(i);
            likes.add(like.getInt("user_key") + ":" + like.getInt("sells_key"));
        }
        for (int i = 0; i < data.getJSONArray("follows").length(); i++) {
            JSONObject follow = data.getJSONArray("follows").getJSONObject(i);
            follows.add(follow.getInt("user_key") + ":" + follow.getInt("seller"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        requests.add(exchange.getRequestMethod() + " " + path + " " + params);
        try {
            if (path.startsWith("/images/") || path.startsWith("/userProfile/")) {
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, 0x3FB8AF);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (!path.startsWith("/api/")) {
                send(exchange, 200, "text/html", ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer = api(exchange, path.substring("/api".length()), params);
                if (answer != null) send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers an /api call; null when it has already sent an answer of its own. */
    private Object api(HttpExchange exchange, String call, Map<String, String> p) throws JSONException, IOException {
        switch (call) {
            case "/status":
                return new JSONObject().put("data", "ok");
            case "/appVersion":
                return new JSONObject().put("data", new JSONObject().put("version_code", versionCode));
            case "/login": {
                JSONObject user = "kakao".equals(p.get("division"))
                        ? find("kakao_id", p.get("kakao_id"))
                        : find("email", p.get("email"));
                if (user == null) return data("kakao".equals(p.get("division")) ? "none" : "err");
                if (!"kakao".equals(p.get("division")) && !user.getString("pwd").equals(p.get("pwd"))) return data("err");
                JSONObject account = new JSONObject(user.toString()).put("connect_id", UUID.randomUUID().toString())
                        .put("token", UUID.randomUUID().toString());
                account.remove("pwd");
                return data(account);
            }
            case "/emailReconfirm":
                return data(find("email", p.get("email")) == null ? "ok" : "dup");
            case "/nicknameReconfirm":
                return data(find("nickname", p.get("nickname")) == null ? "ok" : "dup");
            case "/joins": {
                if (find("nickname", p.get("nickname")) != null
                        || (!p.getOrDefault("email", "").isEmpty() && find("email", p.get("email")) != null)) return data("err");
                JSONObject user = new JSONObject().put("ai_id", users.size() + 100).put("myself", "").put("follower_count", 0)
                        .put("kakao_id", p.getOrDefault("kakao_id", ""));
                for (String key : new String[]{"email", "pwd", "nickname", "name", "division", "talk_id", "profile"}) {
                    user.put(key, p.getOrDefault(key, ""));
                }
                users.add(user);
                return data("ok");
            }
            case "/password/forgot": {
                String nickname = p.get("nickname");
                int count = forgotCount.merge(nickname, 1, Integer::sum);
                JSONObject user = find("nickname", nickname);
                String refusal = count > FORGOT_LIMIT ? "More than the number of restrictions!"
                        : user == null ? "The nickname could not be found!"
                        : !"pick".equals(user.getString("division")) ? "This is not email account!" : null;
                if (refusal != null) {
                    send(exchange, 401, "text/plain", refusal.getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                return new JSONObject().put("state", "ok").put("email", user.getString("email"));
            }
            case "/userPushkeySet":
                if (find("ai_id", p.get("ai_id")) == null) return data("err");
                pushKeys.put(Integer.parseInt(p.get("ai_id")), p.get("push_key"));
                return data("ok");
            case "/marketDetail": {
                JSONObject market = findMarket(p.get("marketKey"));
                if (market == null) return data("err");
                String user = p.get("user_key");
                JSONObject seller = find("ai_id", String.valueOf(market.getInt("user_id")));
                JSONObject detail = new JSONObject(market.toString())
                        .put("talk_id", new JSONObject().put("talk_id", seller.getString("talk_id")))
                        .put("sells_add", new JSONObject().put("isAdded", likes.contains(user + ":" + market.getInt("ai_id")) ? 1 : 0))
                        .put("friend_add", new JSONObject().put("isAdded", follows.contains(user + ":" + market.getInt("user_id")) ? 1 : 0));
                return data(new JSONArray().put(detail));
            }
            case "/userProfileInfo": {
                JSONObject user = find("ai_id", p.get("user_key"));
                if (user == null) return data("err");
                return data(new JSONObject().put("nickname", user.getString("nickname"))
                        .put("profile", user.getString("profile")).put("myself", user.getString("myself")));
            }
            case "/marketLikeClick":
            case "/marketLikeCancel": {
                String like = p.get("user_key") + ":" + p.get("sells_key");
                if (find("ai_id", p.get("user_key")) == null || findMarket(p.get("sells_key")) == null) return "err";
                boolean click = call.equals("/marketLikeClick");
                if (click == likes.contains(like)) return "err";
                if (click) likes.add(like); else likes.remove(like);
                return "ok";
            }
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return null;
        }
    }

    public synchronized boolean isLiked(int userKey, int sellsKey) {
        return likes.contains(userKey + ":" + sellsKey);
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (JSONObject user : users) {
            if (String.valueOf(user.get(key)).equals(value)) return user;
        }
        return null;
    }

    private JSONObject findMarket(String key) throws JSONException {
        for (JSONObject market : markets) {
            if (String.valueOf(market.getInt("ai_id")).equals(key)) return market;
        }
        return null;
    }

    private static JSONObject data(Object value) throws JSONException {
        return new JSONObject().put("data", value);
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
