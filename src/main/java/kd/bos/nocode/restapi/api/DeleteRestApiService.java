/*
 * One execute call turns a delete parameter into a wrapped delete result; inherited match answers
 * false unless overridden.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves deletes.
 */
public interface DeleteRestApiService extends RestApiService {

    RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param);
}
