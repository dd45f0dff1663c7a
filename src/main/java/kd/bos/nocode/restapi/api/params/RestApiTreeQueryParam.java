package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * A query answered with a tree (for example the organisation tree).
 */
public class RestApiTreeQueryParam extends RestApiParam<Map<String, String>> {
}
