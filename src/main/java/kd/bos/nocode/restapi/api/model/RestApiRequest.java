package kd.bos.nocode.restapi.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request as the REST API services see it.
 */
public class RestApiRequest {

    private static final String FILTER = "filter";

    private final String url;
    private final String fullRequestUrl;
    private final Map<String, String> httpQueryString;
    private final Map<String, Object> data;
    private String filter;
    private String formId;

    /**
     * @param url             the request path without the query string
     * @param fullRequestUrl  the request path with the query string, if any
     * @param httpQueryString the query string keys and values; copied, and the copy may be
     *                        changed by services
     * @param data            the parsed JSON body, or null when there is none
     */
    public RestApiRequest(String url, String fullRequestUrl, Map<String, String> httpQueryString,
                          Map<String, Object> data) {
        this.url = url;
        this.fullRequestUrl = fullRequestUrl == null ? url : fullRequestUrl;
        this.httpQueryString = httpQueryString == null ? new LinkedHashMap<>() : new LinkedHashMap<>(httpQueryString);
        this.data = data == null ? new LinkedHashMap<>() : data;
        // A "filter" string in the body wins over the one in the query string.
        Object bodyFilter = this.data.get(FILTER);
        this.filter = bodyFilter instanceof String ? (String) bodyFilter : this.httpQueryString.get(FILTER);
    }

    public String getUrl() {
        return url;
    }

    public String getFullRequestUrl() {
        return fullRequestUrl;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    /**
     * The parsed JSON body; an empty map when the request had none.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
