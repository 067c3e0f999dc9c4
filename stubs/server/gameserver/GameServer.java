// Stand-in for the game's server, not the server itself: it answers POST .../Q360S/login with
// op "360login" on 127.0.0.1. A request whose "accesstoken" holds data.access_token gets the
// user for that token, the same user each time; one whose config.userId it knows gets that
// user; anything else gets {"ret":-1}. Users live in memory only.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class GameServer {
    final HashMap<String, JSONObject> byToken = new HashMap<>();
    final HashMap<Integer, JSONObject> byId = new HashMap<>();

    /** Starts the server on the port, or on a free one for port 0. */
    public static HttpServer start(int port) throws IOException {
        final GameServer users = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean login = "POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith("/Q360S/login");
                byte[] answer = (login ? users.login(body) : "").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(login ? 200 : 404, answer.length == 0 ? -1 : answer.length);
                OutputStream out = ex.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    synchronized String login(String body) {
        JSONObject user = null;
        try {
            JSONObject req = new JSONObject(body);
            if ("360login".equals(req.optString("op"))) {
                JSONObject sdk = req.optJSONObject("accesstoken");
                JSONObject data = sdk == null ? null : sdk.optJSONObject("data");
                String token = data == null ? "" : data.optString("access_token");
                if (!token.isEmpty()) {
                    user = byToken.get(token);
                    if (user == null) {
                        int id = byToken.size() + 1;
                        user = new JSONObject().put("id", id).put("uid", "" + id).put("plat_id", "" + (360000 + id))
                                .put("username", "player" + id).put("access_token", token);
                        byToken.put(token, user);
                        byId.put(id, user);
                    }
                } else if (req.optJSONObject("config") != null) {
                    user = byId.get(req.getJSONObject("config").optInt("userId", -1));
                }
            }
            return user == null ? "{\"ret\":-1}" : new JSONObject().put("ret", 0).put("data", user).toString();
        } catch (Exception e) {
            return "{\"ret\":-1}";
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on http://127.0.0.1:" + args[0] + "/Q360S/login");
    }
}
