package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * Why a batch operation failed on one record (its id).
 */
public class ErrorInfo {
    private final Object id;
    private final String message;

    public ErrorInfo(Object id, String message) {
        this.id = id;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
