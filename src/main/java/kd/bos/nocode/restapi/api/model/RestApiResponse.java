package kd.bos.nocode.restapi.api.model;

/**
 * The body of a REST API answer: the result object of the service.
 *
 * @param <T> type of the result
 */
public class RestApiResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
