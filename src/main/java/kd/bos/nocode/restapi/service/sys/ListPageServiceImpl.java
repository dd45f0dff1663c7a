/*
 * Stores a per-user list page size for forms through a REST save request. handle accepts only save
 * parameters and hands them to an inner save service. That service reads the env query parameter
 * once and resolves a database user id from it via ListConfigUtils. It then writes one
 * appId/formId/userId/pageSize record per data item through the repository. Any other parameter
 * type ends in a RestApiException.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.nocode.util.ListConfigUtils;

public class ListPageServiceImpl {
    private static final Log log = LogFactory.getLog(ListPageServiceImpl.class);

    /**
     * One repository instance per service object, shared by every save the inner class runs.
     */
    private final ListPageRepository listPageRepository = new ListPageRepositoryImpl();

    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiSaveParam) {
            ListPageServiceSaveImpl saveService = new ListPageServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持", "ListPageServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    private class ListPageServiceSaveImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            // Read once per request, so every item in the batch is saved under the user id derived
            // from this same env value.
            String env = param.getRequest().getHttpQueryString().get("env");

            for (Map<String, Object> item : param.getDataList()) {
                String appId = (String) item.get("appId");
                String formId = (String) item.get("formId");
                long userId = ListConfigUtils.getDBUserIdByEnv(env);
                // The cast requires the pageSize value to be an Integer; any other type throws
                // ClassCastException and aborts the rest of the batch.
                int pageSize = (int) item.get("pageSize");
                listPageRepository.save(appId, formId, userId, pageSize);
            }
            // The success count is the full list size because any failing save throws out of the
            // loop before this line is reached.
            result.setSuccessCount(param.getDataList().size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);

        }
    }
}
