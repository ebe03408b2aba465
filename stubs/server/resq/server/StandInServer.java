// Stand-in for the ResQ server: answers the app's POST /rest/<Name> requests on 127.0.0.1.
package resq.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    private static final String REST = "/rest/";

    private final HttpServer http;
    private final State state;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private StandInServer(HttpServer http) {
        this.http = http;
        this.state = new State(http.getAddress().getPort());
        new Accounts(state).addTo(endpoints);
        new Devices(state).addTo(endpoints);
        new SafePlaces(state).addTo(endpoints);
        new Alexa(state).addTo(endpoints);
        new AssetLabels(state).addTo(endpoints);
        new Incidents(state).addTo(endpoints);
        new Reports(state).addTo(endpoints);
        http.createContext("/", this::serve);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StandInServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            StandInServer server = new StandInServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Hands over the push messages queued for this registration id, as the push service delivers them, once. */
    public List<Map<String, String>> takePushes(String regKey) {
        synchronized (state) {
            List<Map<String, String>> queued = state.pushes.remove(regKey);
            return queued == null ? new ArrayList<Map<String, String>>() : queued;
        }
    }

    /** What the server has sent by mail or message so far, oldest first: {"To", "Subject", ...}. */
    public List<JsonObject> outbox() {
        synchronized (state) {
            return new ArrayList<>(state.outbox);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = path.startsWith(REST) ? endpoints.get(path.substring(REST.length())) : null;
            if (endpoint == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject request;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JsonElement parsed = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                if (!parsed.isJsonObject()) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                request = parsed.getAsJsonObject();
            } catch (JsonParseException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JsonObject reply;
            synchronized (state) {
                reply = endpoint.handle(request);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    /** What the phones reported in the background so far, oldest first: {"Report": name, "UserID", "Location", ...}. */
    public List<JsonObject> reports() {
        synchronized (state) {
            return new ArrayList<>(state.reports);
        }
    }
}
