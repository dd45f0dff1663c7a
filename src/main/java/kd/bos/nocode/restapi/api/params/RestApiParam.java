package kd.bos.nocode.restapi.api.params;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * What every REST API call is given: the request and the app and form it addresses
 * (/nocode/v2/{appNumber}/{formId}/...). The subclass tells the kind of call.
 *
 * @param <T> the shape of the request body this kind of call is built from; the parsed body
 *            itself is {@code getRequest().getData()}
 */
public abstract class RestApiParam<T> {

    private RestApiRequest request;
    private String appNumber;
    private String formId;

    public RestApiRequest getRequest() {
        return request;
    }

    public void setRequest(RestApiRequest request) {
        this.request = request;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
