/*
 * Sends the GET, JSON POST and multipart form-data POST requests of workflow API nodes with the
 * JDK HttpClient, and wraps each answer in a WorkflowHttpResponse. Each public method first builds
 * its request through request, which sets the trimmed URL, the read timeout and the caller's
 * headers. It then adds its own body and hands the builder to send. send makes a new client with
 * the connect timeout, sends the request synchronously and copies the status, body and headers
 * back. Connection failures and timeouts reach the caller as IOException, and an interrupted wait
 * as InterruptedException.
 */
package kd.bos.nocode.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.nocode.entity.WorkflowHttpResponse;

/**
 * The HTTP calls of workflow API nodes (JDK HttpClient). An https server's certificate is checked
 * against the JDK's trust store, whatever sslAuth says.
 */
public final class WorkflowHttpClientUtils {
    private WorkflowHttpClientUtils() {
    }

    public static WorkflowHttpResponse get(String url, Map<String, String> headers, int connectMillis, int readMillis,
                                           boolean sslAuth) throws IOException, InterruptedException {
        return send(request(url, headers, readMillis).GET(), connectMillis);
    }

    public static WorkflowHttpResponse postJson(String url, Map<String, String> headers, String json, int connectMillis,
                                                int readMillis, boolean sslAuth) throws IOException, InterruptedException {
        // A null json is sent as an empty body rather than failing.
        HttpRequest.Builder builder = request(url, headers, readMillis).header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        return send(builder, connectMillis);
    }

    /** A multipart/form-data post of the fields. */
    public static WorkflowHttpResponse postFormData(String url, Map<String, String> headers, List<FormDataEntity> fields,
                                                    int connectMillis, int readMillis, boolean sslAuth) throws IOException, InterruptedException {
        // The boundary is random per call, so it is unlikely to appear inside a field value.
        String boundary = "----nocode" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (FormDataEntity field : fields) {
            // Each field becomes one part: its delimiter, a name header, a blank line, then the
            // value, with a null value sent as empty. Names and values are written as they are.
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.name + "\"\r\n\r\n"
                    + (field.value == null ? "" : field.value) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends in "--", which tells the server that no more parts follow.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest.Builder builder = request(url, headers, readMillis)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        return send(builder, connectMillis);
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers, int readMillis) {
        // URI.create throws IllegalArgumentException for a URL it cannot parse.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.trim()));
        // A zero or negative readMillis sets no timeout, so the request waits for the whole answer
        // without limit.
        if (readMillis > 0) {
            builder.timeout(Duration.ofMillis(readMillis));
        }
        if (headers != null) {
            // HttpRequest.Builder.header rejects headers the JDK restricts, such as Host, by
            // throwing IllegalArgumentException.
            headers.forEach(builder::header);
        }
        return builder;
    }

    private static WorkflowHttpResponse send(HttpRequest.Builder builder, int connectMillis)
            throws IOException, InterruptedException {
        // NORMAL follows redirects, except from https to http.
        HttpClient.Builder client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        if (connectMillis > 0) {
            client.connectTimeout(Duration.ofMillis(connectMillis));
        }
        // The body is always decoded as UTF-8, whatever charset the server declares.
        HttpResponse<String> answer = client.build().send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        WorkflowHttpResponse response = new WorkflowHttpResponse();
        response.setStatusCode(answer.statusCode());
        // Only 2xx codes count as success: 204 / 100 is 2, so it succeeds, while 404 / 100 is 4,
        // so it fails.
        response.setSuccess(answer.statusCode() / 100 == 2);
        response.setResponseBody(answer.body());
        // Only the first value of a repeated header is kept, and a header with no values maps to
        // an empty string.
        answer.headers().map().forEach((k, v) -> response.getOriginHeaders().put(k, v.isEmpty() ? "" : v.get(0)));
        return response;
    }

    /** A field of a form-data post. */
    public static class FormDataEntity {
        private final String name;
        private final String value;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
