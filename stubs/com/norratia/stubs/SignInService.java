/*
 * Stand-in for the share networks' sign-in (OAuth 2 and 1.0a), under the server stand-in's /oauth/.
 * It issues codes, request tokens and verifiers, derives access tokens from what it is sent, and
 * refuses an unknown client, a wrong secret or signature, or a code or verifier it didn't issue.
 */
package com.norratia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

public class SignInService implements HttpHandler {

    private static final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** Issued codes to "client redirect_uri"; request tokens to {consumer, secret, callback, verifier}. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();

    /** Registers an app, as its developer does once on the network's console. */
    public static void register(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Where the sign-in pages are, from the norratia.server setting. */
    static String base() {
        return System.getProperty("norratia.server") + "oauth/";
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            answer(x, x.getRequestURI().getPath().substring(7), params(x.getRequestURI().getRawQuery(), "&"),
                    params(x.getRequestHeaders().getFirst("Authorization"), ", "));
        } catch (RuntimeException e) {
            NorratiaServer.respond(x, 400, "error=" + e.getMessage());
        }
    }

    /** Answers a query q and an OAuth header h. */
    private void answer(HttpExchange x, String path, Map<String, String> q, Map<String, String> h) throws IOException {
        String id = q.get("client_id"), code = q.get("code"), token = h.get("oauth_token"), access = id + " " + code;
        String[] issued = requestTokens.get(String.valueOf(path.equals("1/authorize") ? q.get("oauth_token") : token));
        if (path.equals("2/auth")) {
            check(clients.containsKey(id), "unauthorized_client");
            codes.put(code = fresh(), id + " " + q.get("redirect_uri"));
            redirect(x, q.get("redirect_uri"), "code=" + code);
        } else if (path.equals("2/token")) {
            check(clients.get(id) != null && clients.get(id).equals(q.get("client_secret")), "invalid_client");
            check((id + " " + q.get("redirect_uri")).equals(codes.remove(String.valueOf(code))), "invalid_grant");
            NorratiaServer.respond(x, 200, "access_token=" + derive(access) + "&expires_in=3600");
        } else if (path.equals("1/request_token")) {
            verify(x, h, "");
            issued = new String[] { h.get("oauth_consumer_key"), fresh(), h.get("oauth_callback"), fresh() };
            requestTokens.put(token = fresh(), issued);
            NorratiaServer.respond(x, 200, "oauth_token=" + token + "&oauth_token_secret=" + issued[1]);
        } else if (path.equals("1/authorize")) {
            check(issued != null, "invalid_token");
            redirect(x, issued[2], "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + issued[3]);
        } else if (path.equals("1/access_token")) {
            check(issued != null && issued[0].equals(h.get("oauth_consumer_key"))
                    && issued[3].equals(h.get("oauth_verifier")), "invalid_verifier");
            verify(x, h, issued[1]);
            requestTokens.remove(token);
            access = issued[0] + " " + token + " " + issued[3];
            NorratiaServer.respond(x, 200, "oauth_token=" + derive(access) + "&oauth_token_secret=" + derive(access + issued[1]));
        } else {
            check(false, "unknown_page");
        }
    }

    /** Checks the signature with the consumer's secret and the token secret. */
    private static void verify(HttpExchange x, Map<String, String> h, String tokenSecret) {
        OAuthRequest request = new OAuthRequest(Verb.valueOf(x.getRequestMethod()),
                "http://" + x.getRequestHeaders().getFirst("Host") + x.getRequestURI().getPath());
        for (Map.Entry<String, String> e : h.entrySet())
            if (!e.getKey().matches("oauth_signature|realm"))
                request.addOAuthParameter(e.getKey(), e.getValue());
        String secret = clients.get(String.valueOf(h.get("oauth_consumer_key")));
        check(secret != null && new HMACSha1SignatureService().getSignature(
                new BaseStringExtractorImpl().extract(request), secret, tokenSecret).equals(h.get("oauth_signature")), "invalid_signature");
    }

    /** The decoded name=value pairs of a query or an OAuth header. */
    private static Map<String, String> params(String text, String separator) {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : String.valueOf(text).replaceFirst("^OAuth ", "").split(separator)) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                p.put(kv[0], OAuthEncoder.decode(kv[1].replace("\"", "")));
        }
        return p;
    }

    private static void redirect(HttpExchange x, String to, String params) throws IOException {
        x.getResponseHeaders().set("Location", to + "?" + params);
        NorratiaServer.respond(x, 302, "");
    }

    private static void check(boolean ok, String error) {
        if (!ok)
            throw new IllegalArgumentException(error);
    }

    private static String derive(String from) {
        return UUID.nameUUIDFromBytes(from.getBytes()).toString();
    }

    private static String fresh() {
        return UUID.randomUUID().toString();
    }
}
