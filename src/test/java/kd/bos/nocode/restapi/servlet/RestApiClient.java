package kd.bos.nocode.restapi.servlet;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Calls the REST API of a server started once for all tests, as a client would.
 */
public final class RestApiClient {
    private static Server server;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private RestApiClient() {
    }

    private static synchronized String base() throws Exception {
        if (server == null) {
            server = RestApiServer.start(0);
        }
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** GET as the given user (bos_user number; null: the administrator); the answer with its HTTP status as "http". */
    public static JSONObject get(String user, String path) throws Exception {
        return send(user, HttpRequest.newBuilder(URI.create(base() + path)).GET());
    }

    public static JSONObject post(String user, String path, Object body) throws Exception {
        return send(user, HttpRequest.newBuilder(URI.create(base() + path))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))));
    }

    private static JSONObject send(String user, HttpRequest.Builder builder) throws Exception {
        if (user != null) {
            builder.header("X-NoCode-User", user);
        }
        HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        JSONObject json = JSON.parseObject(resp.body());
        json.put("http", resp.statusCode());
        return json;
    }

    /** The rows of a successful answer's data. */
    public static com.alibaba.fastjson.JSONArray rows(JSONObject answer) {
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("rows");
    }

    /** GET as the administrator (a path, or a URL the server handed out): the status and body bytes of a file answer. */
    public static HttpResponse<byte[]> download(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(path.startsWith("/") ? base() + path : path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** POSTs the file to a file route of the platform (/tempfile/upload.do, /attachment/upload.do); the answer. */
    public static JSONObject upload(String route, String name, byte[] bytes) throws Exception {
        return send(null, HttpRequest.newBuilder(URI.create(base() + route + "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)));
    }
}
