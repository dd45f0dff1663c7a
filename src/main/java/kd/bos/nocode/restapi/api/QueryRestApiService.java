/*
 * One execute call turns a list query parameter into one wrapped page of rows, with total count.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves queries.
 */
public interface QueryRestApiService extends RestApiService {

    RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param);
}
