// Stand-in for the game server (U8 auth, game-server login, orders, tracking), which cannot be had
// here: a small HTTP server on loopback. It answers from the request and refuses one with a
// missing field with a not-ok reply ({"state":0}).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    /** The state auth answers with: 1 ok, 7 maintenance, 9 banned, anything else a failure. */
    public volatile int authState = 1;
    /** The message sent with a refused auth. */
    public volatile String authMessage = "";
    /** Every tracking event received, in order. */
    public final List<JSONObject> tracked = new ArrayList<JSONObject>();

    private final HttpServer server;
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final Map<String, Integer> userIds = new HashMap<String, Integer>();
    private final Map<String, String> tokens = new HashMap<String, String>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/auth", new Route() {
            public JSONObject answer(Map<String, String> in) throws Exception {
                require(in, "sid", "channel", "expansion", "version", "sdkversion");
                if (authState != 1) {
                    return new JSONObject().put("state", authState).put("ext", authMessage);
                }
                synchronized (userIds) {
                    if (!userIds.containsKey(in.get("sid"))) {
                        userIds.put(in.get("sid"), nextId.incrementAndGet());
                    }
                    int userId = userIds.get(in.get("sid"));
                    String token = UUID.randomUUID().toString();
                    tokens.put(String.valueOf(userId), token);
                    return ok(new JSONObject().put("userID", userId).put("sdkUserID", in.get("sid"))
                            .put("username", "player" + userId).put("token", token).put("channel", in.get("channel")));
                }
            }
        });
        route("/login", new Route() {
            public JSONObject answer(Map<String, String> in) throws Exception {
                require(in, "serverID", "userID", "token");
                synchronized (userIds) {
                    if (!in.get("token").equals(tokens.get(in.get("userID")))) {
                        return new JSONObject().put("state", 0).put("ext", "bad token");
                    }
                }
                return ok(new JSONObject().put("accountID", in.get("userID")).put("accountName", "player" + in.get("userID"))
                        .put("accountIP", server.getAddress().getHostString()).put("accountPort", String.valueOf(getPort()))
                        .put("groupID", in.get("serverID")).put("sessionKey", UUID.randomUUID().toString())
                        .put("platformID", in.get("serverID")).put("key", UUID.randomUUID().toString())
                        .put("userID", in.get("userID")));
            }
        });
        route("/order", new Route() {
            public JSONObject answer(Map<String, String> in) throws Exception {
                require(in, "userID", "productID", "money", "serverID", "roleID");
                return ok(new JSONObject().put("orderID", in.get("productID") + "-" + nextId.incrementAndGet())
                        .put("payCode", in.get("productID")).put("extension", in.containsKey("extension") ? in.get("extension") : ""));
            }
        });
        server.createContext("/track", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject reply;
                try {
                    JSONObject event = new JSONObject(body(exchange));
                    synchronized (tracked) {
                        tracked.add(event);
                    }
                    reply = new JSONObject().put("state", 1);
                } catch (Exception e) {
                    reply = new JSONObject();
                }
                send(exchange, reply);
            }
        });
    }

    public GameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of one of the paths /auth, /login, /order, /track. */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    /** The tracked events whose logname is the given one. */
    public List<JSONObject> tracked(String logname) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        synchronized (tracked) {
            for (JSONObject event : tracked) {
                if (logname.equals(event.optString("logname"))) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    private interface Route {
        JSONObject answer(Map<String, String> in) throws Exception;
    }

    private static class MissingField extends Exception {
        MissingField(String name) {
            super("missing " + name);
        }
    }

    private static void require(Map<String, String> in, String... names) throws MissingField {
        for (String name : names) {
            String value = in.get(name);
            if (value == null || value.length() == 0) {
                throw new MissingField(name);
            }
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("state", 1).put("data", data);
    }

    private void route(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject reply;
                try {
                    reply = route.answer(form(exchange));
                } catch (Exception e) {
                    try {
                        reply = new JSONObject().put("state", 0).put("ext", e.getMessage());
                    } catch (Exception never) {
                        reply = new JSONObject();
                    }
                }
                send(exchange, reply);
            }
        });
    }

    /** The request's form fields (application/x-www-form-urlencoded). */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Answers 200 with the JSON reply. */
    public static void send(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
