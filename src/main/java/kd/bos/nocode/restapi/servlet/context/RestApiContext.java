/*
 * Keeps the servlet request and response in per-thread slots, so code running later on the same
 * thread can read them without being passed them; the getters return null until set is called
 * there.
 */
package kd.bos.nocode.restapi.servlet.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP request and response of the REST call the current thread serves.
 */
public final class RestApiContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private RestApiContext() {
    }

    public static void set(HttpServletRequest request, HttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    /**
     * Threads are reused across requests, so skipping this call would leave the previous request's
     * objects visible to the next one.
     */
    public static void remove() {
        REQUEST.remove();
        RESPONSE.remove();
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }
}
