/*
 * One execute call turns a tree query parameter into wrapped top nodes, whose maps may hold their
 * child nodes.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Serves queries answered with a tree.
 */
public interface TreeQueryRestApiService extends RestApiService {

    RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param);
}
