package kd.bos.nocode.restapi.common.constant;

/**
 * Shared texts of the REST API.
 */
public final class RestApiConstant {

    private static final String OPERATION_FALSE_MESSAGE = "操作失败";

    private RestApiConstant() {
    }

    /**
     * The message of a result whose operation failed for at least one row.
     */
    public static String getOperationfalsemessage() {
        return OPERATION_FALSE_MESSAGE;
    }
}
