package kd.bos.nocode.restapi.api.params;

import java.util.Map;

/**
 * A print request.
 */
public class RestApiPrintParam extends RestApiParam<Map<String, Object>> {
}
