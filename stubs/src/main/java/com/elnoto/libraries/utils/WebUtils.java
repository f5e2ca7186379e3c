// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import com.elnoto.api.json.ElnotoJson;
import com.elnoto.api.json.JsonResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP calls with one SSL context and, where it applies, one proxy. Each call gets its own
 * client, so proxy changes take effect at once.
 */
public class WebUtils {

    private static final Logger log = Logger.getLogger(WebUtils.class.getName());
    private static final int DEFAULT_TIMEOUT_MS = 30000;
    private static final ContentType TEXT = ContentType.create("text/plain", StandardCharsets.UTF_8);

    private final SSLContext sslContext;
    private final Proxy proxy;

    public WebUtils(SSLContext sslContext, Proxy proxy) {
        this.sslContext = sslContext;
        this.proxy = proxy;
    }

    private CloseableHttpClient client(boolean viaProxy, int timeoutMs) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs).setConnectionRequestTimeout(timeoutMs).build();
        HttpClientBuilder builder = HttpClientBuilder.create().setSSLContext(sslContext)
                .setDefaultRequestConfig(config);
        if (viaProxy && proxy != null) {
            builder = proxy.setUpProxy(builder);
        }
        return builder.build();
    }

    /** POSTs the body and returns the reply text. */
    private String post(URI uri, String body, ContentType type, boolean viaProxy, int timeoutMs) throws IOException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(new StringEntity(body, type));
        try (CloseableHttpClient client = client(viaProxy, timeoutMs);
                CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }

    public String sendJSONToURL(String json, URI uri, boolean viaProxy) throws SocketTimeoutException {
        return sendJSONToURL(json, uri, viaProxy, DEFAULT_TIMEOUT_MS, false);
    }

    public String sendJSONToURL(String json, URI uri, boolean viaProxy, int timeoutMs) throws SocketTimeoutException {
        return sendJSONToURL(json, uri, viaProxy, timeoutMs, false);
    }

    public String sendJSONToURL(String json, URI uri, boolean viaProxy, boolean compressed)
            throws SocketTimeoutException {
        return sendJSONToURL(json, uri, viaProxy, DEFAULT_TIMEOUT_MS, compressed);
    }

    /**
     * POSTs the text (JSON, a plain command, or with compressed a ZipUtils.zipCompress blob) and
     * returns the reply text; "" when the address is missing or could not be reached (VnnContact
     * parses every reply it gets and takes "" as no answer). viaProxy: through the proxy (VNN).
     */
    public String sendJSONToURL(String json, URI uri, boolean viaProxy, int timeoutMs, boolean compressed)
            throws SocketTimeoutException {
        if (uri == null) {
            log.error("No address to send to");
            return "";
        }
        String start = json.trim();
        ContentType type = !compressed && (start.startsWith("{") || start.startsWith("["))
                ? ContentType.APPLICATION_JSON : TEXT;
        try {
            return post(uri, json, type, viaProxy, timeoutMs);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (ConnectTimeoutException e) {
            throw new SocketTimeoutException(e.getMessage());
        } catch (IOException e) {
            log.error("Could not send to " + uri + ": " + e);
            return "";
        }
    }

    public <T extends ElnotoJson> T httpPostForNewApi(URI uri, String controller, String method,
            ElnotoJson request) {
        return httpPostForNewApi(uri.toString(), controller, method, request);
    }

    /**
     * Calls the agent API: POST base/controller?method=method with the request JSON; the reply
     * is built as the class named by its "type". An unreachable agent gives a failed
     * JsonResponse "Connection failed: reason".
     */
    @SuppressWarnings("unchecked")
    public <T extends ElnotoJson> T httpPostForNewApi(String uri, String controller, String method,
            ElnotoJson request) {
        String url = uri.replaceAll("/+$", "") + "/" + controller.replaceAll("^/+", "") + "?method=" + method;
        String body = request == null ? "{}" : request.toString();
        JsonResponse failure = new JsonResponse();
        String reply;
        try {
            reply = post(URI.create(url), body, ContentType.APPLICATION_JSON, true, DEFAULT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            log.error("Could not reach " + url + ": " + e);
            failure.setError("Connection failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return (T) failure;
        }
        try {
            return ElnotoJson.fromJson(reply);
        } catch (RuntimeException e) {
            log.error("Invalid reply from " + url + ": " + reply, e);
            failure.setError("Invalid reply: " + e.getMessage());
            return (T) failure;
        }
    }

    /** GET; the returned response holds the whole body, already read. */
    public HttpResponse httpGet(URI uri, Integer timeoutMs) throws IOException {
        try (CloseableHttpClient client = client(true, timeoutMs == null ? DEFAULT_TIMEOUT_MS : timeoutMs);
                CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    /** Status code of a GET of the URL, -1 when the call could not be completed. */
    public int getStatusCode(String url, int timeoutMs) {
        try (CloseableHttpClient client = client(true, timeoutMs);
                CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return response.getStatusLine().getStatusCode();
        } catch (IOException | IllegalArgumentException e) {
            log.debug("No status from " + url + ": " + e);
            return -1;
        }
    }

    /** Saves the URL's file in the folder (created) under its last path segment; null on failure. */
    public String downloadFile(String url, String folderPath) {
        try (CloseableHttpClient client = client(true, DEFAULT_TIMEOUT_MS)) {
            HttpGet get = new HttpGet(url);
            File folder = new File(folderPath);
            folder.mkdirs();
            File target = new File(folder, new File(get.getURI().getPath()).getName());
            try (CloseableHttpResponse response = client.execute(get)) {
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                    log.error("Could not download " + url + ": " + response.getStatusLine());
                    return null;
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    entity.writeTo(out);
                }
            }
            return target.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            log.error("Could not download " + url, e);
            return null;
        }
    }
}
