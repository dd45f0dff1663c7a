package kd.bos.nocode.restapi.api;

/**
 * Base of the REST API services. A service registered for a shared route says with
 * {@link #match(String)} whether it serves the rest of the path after "{appNumber}/{formId}".
 */
public interface RestApiService {

    default boolean match(String router) {
        return false;
    }
}
