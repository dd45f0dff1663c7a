package kd.bos.nocode.restapi.api.result;

/**
 * The outcome of a delete.
 */
public class RestApiDeleteResult extends RestBaseFilterResult {
}
