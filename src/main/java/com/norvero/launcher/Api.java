/*
 * Sends HTTP requests to one game-server base URL and returns response bodies as strings or parsed
 * JSON. request() retries a call after network-level IOExceptions, up to four attempts in all. A
 * server answer of 400 or above becomes an HttpError, which passes straight out without a retry.
 * requestOnce() builds the connection, attaches the current bearer token and any JSON body, and
 * reads the body from the error stream or the input stream. The token can be set from any thread
 * and is read by later calls.
 */
package com.norvero.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Talks to the game server. */
public final class Api {
    private final String server;
    private volatile String token;

    public Api(String server) {
        // Strips every trailing slash, so a base ending in "//" joins cleanly with paths that
        // start with "/".
        this.server = server.replaceAll("/+$", "");
    }

    /** One API call. Returns the response body; throws Exception with the server's message on HTTP errors. */
    public String request(String method, String path, String jsonBody) throws Exception {
        // Any other Exception type thrown by requestOnce is not caught here, so it also escapes
        // without a retry.
        IOException last = null;
        // Retry transient network failures before giving up; HTTP errors are
        // reported immediately.
        for (int attempt = 0; attempt < 4; attempt++) {
            // Waits 0, 1.5, 3 and 4.5 seconds before attempts one to four, about 9 s in all before
            // giving up.
            if (attempt > 0) Thread.sleep(1500L * attempt);
            try {
                return requestOnce(method, path, jsonBody);
            } catch (HttpError e) {
                throw e;                                             // server answered: don't retry
            } catch (IOException e) {
                last = e;
                FileLog.i("network retry " + (attempt + 1) + " for " + path + ": " + last);
            }
        }
        throw new Exception("cannot reach the server: " + (last == null ? "" : last.getMessage()));
    }

    private String requestOnce(String method, String path, String jsonBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "ShadowIslandLauncher-Android");
        // The token is read once into a local, so a concurrent setToken cannot change it partway
        // through building this request.
        String t = token;
        if (t != null) {
            c.setRequestProperty("Authorization", "Bearer " + t);
        }
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For status 400 or above HttpURLConnection throws from getInputStream, so the error
        // stream is used; it may be null, which gives an empty body.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body;
        try {
            body = in == null ? "" : readAll(in);
        } finally {
            c.disconnect();
        }
        if (code >= 400) {
            try {
                JSONObject j = new JSONObject(body);
                // A JSON error body such as {"detail":"bad password"} is reduced to its detail
                // text; non-JSON bodies, or JSON without detail, are kept as they are.
                body = j.optString("detail", body);
            } catch (Exception ignored) {}
            throw new HttpError(code, body.isEmpty() ? "HTTP " + code : body);
        }
        return body;
    }

    public JSONObject getObject(String path) throws Exception {
        return new JSONObject(request("GET", path, null));
    }

    public JSONArray getArray(String path) throws Exception {
        return new JSONArray(request("GET", path, null));
    }

    public JSONObject post(String path, JSONObject body) throws Exception {
        // A null body is still sent as an empty JSON object, so POSTs always carry a Content-Type
        // and a body.
        String b = body == null ? "{}" : body.toString();
        return new JSONObject(request("POST", path, b));
    }

    /**
     * Reads until read() returns 0 or -1, then decodes the collected bytes as UTF-8.
     */
    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    public String getServer() { return server; }
    public String getToken() { return token; }
    public void setToken(String t) { token = t; }

    /**
     * Not an IOException, so request() rethrows it at once; callers can branch on status, for
     * example 401 versus 500.
     */
    public static final class HttpError extends Exception {
        public final int status;
        public HttpError(int status, String message) { super(message); this.status = status; }
    }
}
