/*
 * Stand-in for the Norratia server, for runs and tests on this machine. It takes the SDK's
 * requests over HTTP on 127.0.0.1, answers from what it is sent (fresh video ids and bucket
 * names), and keeps every request body it received, by path, where a run can read it.
 * auth/sts issues S3 credentials made fresh at each start, which the S3 it starts beside it
 * (org.gaul:s3proxy on a store in memory) checks. refuse() makes a request or S3 call fail.
 * Start it from code with start(0), or alone with: java ... com.norratia.stubs.NorratiaServer PORT
 */
package com.norratia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.server.Connector;
import org.gaul.shaded.org.eclipse.jetty.server.HttpConnectionFactory;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.json.JSONObject;

public class NorratiaServer implements HttpHandler {

    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<String, List<String>>();
    private final Map<String, Integer> refusals = new HashMap<String, Integer>();
    private final String accessKey = "AK" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(),
            secretKey = UUID.randomUUID().toString(), sessionToken = UUID.randomUUID().toString();
    private final BlobStoreContext s3Context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
    private final S3Proxy s3;

    private NorratiaServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.createContext("/oauth/", new SignInService());
        server.start();
        BlobStore store = s3Context.getBlobStore();
        store.createContainerInLocation(null, "norratia-videos");
        store.createContainerInLocation(null, "norratia-thumbnails");
        // Each S3 call is kept under its name, with its String and int arguments as the body.
        BlobStore calls = (BlobStore) Proxy.newProxyInstance(BlobStore.class.getClassLoader(),
                new Class<?>[] {BlobStore.class}, (proxy, method, args) -> {
                    List<String> shown = new ArrayList<String>();
                    for (Object arg : args == null ? new Object[0] : args)
                        if (arg instanceof String || arg instanceof Integer)
                            shown.add(String.valueOf(arg));
                    if (take(method.getName(), String.join(" ", shown)))
                        throw new IllegalStateException("refused");
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        // Uploader's requests as sent: its x-amz-security-token is signed but unknown to s3proxy,
        // and Jetty must keep "charset=utf-8" of a part's Content-Type as signed.
        s3 = S3Proxy.builder().blobStore(calls).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2, accessKey, secretKey)
                .ignoreUnknownHeaders(true).build();
        Field jetty = S3Proxy.class.getDeclaredField("server");
        jetty.setAccessible(true);
        for (Connector c : ((Server) jetty.get(s3)).getConnectors())
            c.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setHeaderCacheCaseSensitive(true);
        s3.start();
    }

    /** Starts the server on the port, or on a free one for 0, and S3 on a free port. */
    public static NorratiaServer start(int port) throws IOException {
        try {
            return new NorratiaServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        NorratiaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Norratia server stand-in at " + server.url() + ", S3 at " + server.s3Url());
    }

    /** The address to give the SDK's norratia.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address format, with %s for the bucket, to give the SDK's norratia.s3 setting. */
    public String s3Url() {
        return "http://127.0.0.1:" + s3.getPort() + "/%s/";
    }

    /** The bytes of an object S3 holds, or null. */
    public byte[] object(String bucket, String key) throws IOException {
        Blob blob = s3Context.getBlobStore().getBlob(bucket, key);
        return blob == null ? null : blob.getPayload().openStream().readAllBytes();
    }

    /**
     * Refuses the next times requests on a path, or S3 calls of a name (as "uploadMultipartPart"),
     * or only those with a body, given after a space (as "uploadMultipartPart 2").
     */
    public synchronized void refuse(String request, int times) {
        refusals.put(request, times);
    }

    public void stop() {
        server.stop(0);
        try {
            s3.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s3Context.close();
    }

    /**
     * The bodies received on a path such as "api/video/upload/completed/", or the S3 calls of a
     * name, oldest first.
     */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (take(path, body)) {
            respond(exchange, 503, "refused");
            return;
        }
        try {
            String answer = answer(path, body);
            respond(exchange, answer == null ? 404 : 200, answer == null ? "not found" : answer);
        } catch (Exception e) {
            respond(exchange, 400, String.valueOf(e));
        }
    }

    /** Keeps a request, and tells whether to refuse it. */
    private synchronized boolean take(String path, String body) {
        if (!received.containsKey(path))
            received.put(path, new ArrayList<String>());
        received.get(path).add(body);
        for (String key : new String[] {path, path + " " + body}) {
            Integer times = refusals.get(key);
            if (times != null && times > 0) {
                refusals.put(key, times - 1);
                return true;
            }
        }
        return false;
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
        if (path.equals("api/auth/sts/"))
            return new JSONObject().put("access_key", accessKey).put("secret_key", secretKey)
                    .put("session_token", sessionToken).toString();
        if (path.equals("api/video/upload/completed/") || path.equals("api/analytics/counts/"))
            return new JSONObject().put("status", "ok").toString();
        return null;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
