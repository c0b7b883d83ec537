/*
 * Stand-in for the game's servers, https://prod.gamestudio.example/login/rest (user/ping) and
 * https://track.game-studio.example/tracking/rest (track/sync), which can't be had here: one small HTTPS
 * server on this machine's port 443. The JVM's hosts file (-Djdk.net.hosts.file) points both names at
 * 127.0.0.1, and its certificate is the one keytool makes at build time (-Djavax.net.ssl.keyStore; the
 * app's side trusts it through -Djavax.net.ssl.trustStore). It reads the form field "data", the JSON the
 * app posts, answers user/ping with its own clock and track/sync with a plain ok, and anything else
 * with 400.
 */
package server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServer {
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", GameServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply = null;
        try {
            JSONObject data = new JSONObject(formField(form, "data"));
            String call = data.getString("c") + "/" + data.getString("a");
            Log.i("GameServer", path + " " + data);
            if (path.equals("/login/rest") && call.equals("user/ping")) {
                reply = new JSONObject().put("ts", "" + System.currentTimeMillis() / 1000).toString();
            } else if (path.equals("/tracking/rest") && call.equals("track/sync")) {
                reply = "{\"s\":true,\"c\":\"track\",\"a\":\"sync\",\"d\":{}}";
            }
        } catch (Exception e) {
            Log.i("GameServer", path + " unreadable request: " + e.getMessage());
        }
        byte[] body = (reply == null ? "bad request" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
