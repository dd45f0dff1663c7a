package kd.bos.nocode.restapi.common.exception;

/**
 * Thrown from a workflow node, for example an HTTP call set up to end the flow on failure, to
 * stop the running process instance.
 */
public class TerminateFlowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TerminateFlowException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
