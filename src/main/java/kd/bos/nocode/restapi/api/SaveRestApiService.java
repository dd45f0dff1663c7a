package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves saves (and other POSTs with a data list).
 */
public interface SaveRestApiService extends RestApiService {

    RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param);
}
