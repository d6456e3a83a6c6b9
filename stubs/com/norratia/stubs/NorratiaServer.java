/*
 * Stand-in for the Norratia server, for runs and tests on this machine. It takes the SDK's
 * requests over HTTP on 127.0.0.1, answers from what it is sent (fresh video ids and bucket
 * names), and keeps every request body it received, by path, where a run can read it.
 * Start it from code with start(0), or alone with: java ... com.norratia.stubs.NorratiaServer PORT
 */
package com.norratia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class NorratiaServer implements HttpHandler {

    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<String, List<String>>();

    private NorratiaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.createContext("/oauth/", new SignInService());
        server.start();
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static NorratiaServer start(int port) throws IOException {
        return new NorratiaServer(port);
    }

    public static void main(String[] args) throws IOException {
        NorratiaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Norratia server stand-in at " + server.url());
    }

    /** The address to give the SDK's norratia.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received on a path such as "api/video/upload/completed/", oldest first. */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        synchronized (this) {
            if (!received.containsKey(path))
                received.put(path, new ArrayList<String>());
            received.get(path).add(body);
        }
        try {
            String answer = answer(path, body);
            respond(exchange, answer == null ? 404 : 200, answer == null ? "not found" : answer);
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e));
        }
    }

    /** The answer to a request, or null for a path that the server doesn't have. */
    private String answer(String path, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        if (path.equals("api/video/upload/params/")) {
            JSONObject params = request.getJSONObject("video_params");
            String videoId = UUID.randomUUID().toString();
            String appId = request.getString("developer_key");
            return new JSONObject()
                    .put("video_id", videoId)
                    .put("video_bucket_name", "norratia-videos")
                    .put("thumbnail_bucket_name", "norratia-thumbnails")
                    .put("thumbnail_url", url() + "thumbnails/" + videoId + "-thumbnail")
                    .put("video_url", url() + "videos/" + videoId)
                    .put("title", params.optString("title", "Gameplay " + videoId.substring(0, 8)))
                    .put("app_id", appId)
                    .put("app_name", "App " + appId)
                    .put("added_at", System.currentTimeMillis() / 1000)
                    .toString();
        }
        if (path.equals("api/video/upload/completed/") || path.equals("api/analytics/counts/"))
            return new JSONObject().put("status", "ok").toString();
        return null;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
