/*
 * HTTP through the JDK's client. postJson posts a JSON body with the given headers and returns
 * the response text; postJsonWithRetry does the same, trying again when the call fails.
 */
package kd.bd.assistant.plugin.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HttpUtils {

    /**
     * Total attempts, not extra retries: postJsonWithRetry calls postJson at most three times.
     */
    private static final int RETRY_TIMES = 3;

    /**
     * One client is shared by every call; its 10-second limit covers only connecting, while each
     * request's own 30-second timeout bounds the wait for the response.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static String postJson(String url, Map<String, String> headers, String body) throws IOException {
        // A null body is sent as empty text, and any body is encoded as UTF-8.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        // Headers with a null value are left out; a null map fails here with a
        // NullPointerException.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status of 300 or more, redirects included, becomes an IOException, so callers
            // only ever get bodies of statuses below 300.
            if (response.statusCode() >= 300) {
                throw new IOException("HTTP " + response.statusCode() + " from " + url);
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public static String postJsonWithRetry(String url, Map<String, String> headers, String body) throws IOException {
        IOException failure = null;
        // Attempts follow each other with no pause; every IOException, non-success statuses
        // included, counts as a failure, and only the last one is rethrown.
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                return postJson(url, headers, body);
            } catch (IOException e) {
                failure = e;
            }
        }
        // Never null here, since the loop runs at least once and reaches this line only after
        // every attempt has failed.
        throw failure;
    }
}
