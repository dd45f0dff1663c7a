package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves batch operations over the records of a list.
 */
public interface BatchRestApiService extends RestApiService {

    RestApiServiceData<RestBaseFilterResult> execute(RestApiBatchParam param);
}
