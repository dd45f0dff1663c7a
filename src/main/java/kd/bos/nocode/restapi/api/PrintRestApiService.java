package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves print requests. The result type is left to the implementation, so the interface
 * accepts any.
 */
public interface PrintRestApiService extends RestApiService {

    RestApiServiceData<?> execute(RestApiPrintParam param);
}
