/*
 * Sends HTTP requests to the running CA at one fixed base URL and returns the status, body and
 * Location header of each reply in a Reply. When this class loads, it installs a CookieManager as
 * the JVM-wide CookieHandler, so every call returns the session cookie the CA set. Form posts
 * first pass through form to build a url-encoded body, then through call. call writes the body,
 * reads the status and chooses which stream to read the body from.
 */
package com.elnoto.it;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Calls to the deployed CA (cargo, port 10101); the session cookie is kept between calls. */
public final class Http {

    public static final String BASE = "http://127.0.0.1:10101";

    static {
        // This is the JVM-wide default, so once this class has loaded, other HttpURLConnections in
        // the test JVM share the same cookie store.
        CookieHandler.setDefault(new CookieManager());
    }

    public static final class Reply {
        public int code;
        public String body;
        public String location;
    }

    private Http() {
    }

    /** Form fields as name, value, name, value ... */
    public static String form(String... pairs) throws Exception {
        StringBuilder b = new StringBuilder();
        // Names and values are read two at a time, so an odd count throws
        // ArrayIndexOutOfBoundsException. For example, ("a", "1", "b", "x y") gives "a=1&b=x+y".
        for (int i = 0; i < pairs.length; i += 2) {
            b.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return b.toString();
    }

    public static Reply postBody(String path, String contentType, String body) throws Exception {
        return call("POST", path, contentType, body, null);
    }

    public static Reply post(String path, String... pairs) throws Exception {
        return postFrom(null, path, pairs);
    }

    /** A form posted from the page (sent as Referer, as a browser does). */
    public static Reply postFrom(String page, String path, String... pairs) throws Exception {
        return call("POST", path, "application/x-www-form-urlencoded", form(pairs), page);
    }

    public static Reply get(String path) throws Exception {
        return call("GET", path, null, null, null);
    }

    private static Reply call(String method, String path, String contentType, String body, String page)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so callers can assert the 302 and its Location themselves.
        c.setInstanceFollowRedirects(false);
        if (page != null) {
            c.setRequestProperty("Referer", BASE + "/" + page);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
        // come from getErrorStream, which may be null when there is no body.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = "";
        if (in != null) {
            // The \A delimiter matches only at the start of the input, so a single next() returns
            // the whole stream.
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                r.body = s.hasNext() ? s.next() : "";
            }
        }
        return r;
    }
}
