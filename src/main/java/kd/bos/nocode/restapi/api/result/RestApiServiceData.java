package kd.bos.nocode.restapi.api.result;

import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * The outcome of a REST API service call: success flag, the response with the result, an
 * HTTP-like status code, a message and the time the call took.
 *
 * @param <T> type of the result in the response
 */
public class RestApiServiceData<T> {

    /** Status code of a successful call. */
    private static final String SUCCESS_STATUS_CODE = "200";

    private final boolean success;
    private final RestApiResponse<T> response;
    private final String statusCode;
    private final String message;
    private final Throwable throwable;
    private long cost;
    private long startTime;
    private long endTime;

    public RestApiServiceData(boolean success, RestApiResponse<T> response, long cost, String statusCode,
                              String message, Throwable throwable) {
        this.success = success;
        this.response = response;
        this.cost = cost;
        this.statusCode = statusCode;
        this.message = message;
        this.throwable = throwable;
    }

    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long cost) {
        return new RestApiServiceData<>(true, response, cost, SUCCESS_STATUS_CODE, null, null);
    }

    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long startTime, long endTime) {
        RestApiServiceData<T> data = ofTrue(response, endTime - startTime);
        data.startTime = startTime;
        data.endTime = endTime;
        return data;
    }

    public static <T> RestApiServiceData<T> ofFalse(String statusCode, String message, RestApiResponse<T> response,
                                                    long cost) {
        return new RestApiServiceData<>(false, response, cost, statusCode, message, null);
    }

    /**
     * A success, or a failure of some rows with the status code of
     * {@link RestApiErrorCode#DATA_INVALID} and the common "operation failed" message; the rows'
     * own errors are in the response.
     */
    public static <T> RestApiServiceData<T> of(boolean success, RestApiResponse<T> response, long cost) {
        return success ? ofTrue(response, cost)
                : ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(),
                        response, cost);
    }

    public boolean isSuccess() {
        return success;
    }

    public RestApiResponse<T> getResponse() {
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /** Milliseconds the call took. */
    public long getCost() {
        return cost;
    }

    /** Start of the timed part in epoch milliseconds; 0 when only the cost was given. */
    public long getStartTime() {
        return startTime;
    }

    /** End of the timed part in epoch milliseconds; 0 when only the cost was given. */
    public long getEndTime() {
        return endTime;
    }
}
