// Stand-in for the app's backend server: a small HTTP server on this machine that answers the endpoints
// the app calls, with their real logic, from the data file beside it (data.json) and the files in files/.
// Tests and the start command run it; what a driver does is another program, so it has no part here.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Backend {

    /** The folder of the data file and the served files, relative to the project's root. */
    static final File HOME = new File("stubs/backend");

    private final HttpServer server;
    private final JSONObject data;

    /** Loads the data file and listens on a free loopback port; start() opens it. */
    public Backend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(HOME, "data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            File file = new File(HOME, path.replaceFirst("^apps/audio/", "files/"));
            if ((path.startsWith("files/") || path.startsWith("apps/audio/")) && file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            JSONObject answer = answer(path, host);
            if (answer == null) {
                send(exchange, 404, "{\"success\":false,\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, ("{\"success\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one endpoint, or null for a path the backend does not serve. */
    JSONObject answer(String path, String host) throws JSONException {
        switch (path) {
            case "application/types":
                JSONArray types = new JSONArray(data.getJSONArray("types").toString());
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.getJSONObject(i);
                    type.put("icon", host + type.getString("icon"));
                    type.put("icon_maps", host + type.getString("icon_maps"));
                }
                return success().put("types", types).put("max_cancel_time", data.getString("max_cancel_time"));
            case "application/pages":
                JSONArray pages = new JSONArray();
                JSONArray all = data.getJSONArray("pages");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject page = all.getJSONObject(i);
                    pages.put(new JSONObject().put("id", page.getInt("id")).put("title", page.getString("title"))
                            .put("type", page.getString("type")).put("icon", page.getString("icon")));
                }
                return success().put("informations", pages);
            case "application/settings":
                return new JSONObject(data.getJSONObject("settings").toString()).put("success", true);
            default:
                return null;
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
