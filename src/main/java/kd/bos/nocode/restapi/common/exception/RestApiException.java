package kd.bos.nocode.restapi.common.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.stream.Collectors;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * Failure of a REST API request. It carries the HTTP-like status code of the failure; when none
 * is given, it is that of {@link RestApiErrorCode#ERROR}.
 */
public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String statusCode;

    public RestApiException(String message) {
        super(message);
        this.statusCode = RestApiErrorCode.ERROR.getStatusCode();
    }

    public RestApiException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.statusCode = RestApiErrorCode.ERROR.getStatusCode();
    }

    public RestApiException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = RestApiErrorCode.ERROR.getStatusCode();
    }

    /**
     * The message may hold "{}" or "%s" (also "%1$s") placeholders, which are filled with the
     * arguments in order. When the message has no placeholder, the arguments are appended after
     * a colon.
     */
    public RestApiException(String message, Object... args) {
        super(format(message, args));
        this.statusCode = RestApiErrorCode.ERROR.getStatusCode();
    }

    public RestApiException(String statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public RestApiException(RestApiErrorCode errorCode, String message, Object... args) {
        super(format(message, args));
        this.statusCode = (errorCode == null ? RestApiErrorCode.ERROR : errorCode).getStatusCode();
    }

    public String getStatusCode() {
        return statusCode;
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        if (message.contains("{}")) {
            StringBuilder sb = new StringBuilder(message.length() + 16 * args.length);
            int from = 0;
            int argIndex = 0;
            int at;
            while (argIndex < args.length && (at = message.indexOf("{}", from)) >= 0) {
                sb.append(message, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(message.substring(from));
            return sb.toString();
        }
        if (message.contains("%")) {
            try {
                return String.format(message, args);
            } catch (IllegalFormatException e) {
                // a literal "%" rather than a placeholder
            }
        }
        return message + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
