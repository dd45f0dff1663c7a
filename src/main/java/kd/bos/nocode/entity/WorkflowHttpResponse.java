package kd.bos.nocode.entity;

import java.util.TreeMap;
import java.util.Map;

/**
 * The answer of an HTTP call of a workflow API node (kept as JSON in the token cache).
 */
public class WorkflowHttpResponse {
    private boolean success;
    private int statusCode;
    private String responseBody;
    private Map<String, String> originHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** True for a 2xx answer. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /** The answer's headers, by name ignoring case (the first value of each). */
    public Map<String, String> getOriginHeaders() {
        return originHeaders;
    }

    public void setOriginHeaders(Map<String, String> originHeaders) {
        if (originHeaders == null) {
            this.originHeaders = null;
            return;
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> entry : originHeaders.entrySet()) {
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        this.originHeaders = headers;
    }
}
