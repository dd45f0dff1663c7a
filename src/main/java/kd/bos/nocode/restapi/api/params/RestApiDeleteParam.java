package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * A delete (POST .../delete); the records are chosen by the request's filter.
 */
public class RestApiDeleteParam extends RestApiParam<Map<String, Object>> {
}
