package kd.bos.nocode.restapi.common.constant;

/**
 * Error kinds a REST API call can end with. The status code is an HTTP-like code kept as a
 * string, because callers also pass literal codes such as "-1" where a status code is expected.
 */
public enum RestApiErrorCode {
    /** A request that could not be carried out (no permission, a business rule, a limit). */
    ERROR("400"),
    /** Request data that fails validation, or rows of a batch that could not be saved. */
    DATA_INVALID("422"),
    /** A key that should identify one record matches several. */
    DATA_DUPLICATE("409"),
    /** An unexpected failure on the server side. */
    HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
