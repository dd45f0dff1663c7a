/*
 * Serves a platform summary for the no-code cloud. handle accepts only query parameters and
 * delegates them to the nested PlatformServiceQueryImpl. That service checks platform-management
 * permission, counts visible apps in the no-code cloud and the forms there, and returns the counts
 * as a single result row. Any other parameter kind ends in a RestApiException.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SysPlatformServiceImpl {

    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // Save and delete parameters have empty branches and, like any other type, reach the
        // exception below.
        if (param instanceof RestApiSaveParam) {

        } else if (param instanceof RestApiQueryParam) {
            // A fresh query service is created per call, and it keeps no state between calls.
            PlatformServiceQueryImpl platformServiceQuery = new PlatformServiceQueryImpl();
            return (RestApiServiceData<R>) platformServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
        }
        throw new RestApiException(ResManager.loadKDString("请求不支持", "SysPlatformServiceImpl_0", "bos-nocode-service"));
    }

    private static final Log log = LogFactory.getLog(SysPlatformServiceImpl.class);

    private static final String PROP_ID = "id";
    private static final String PROP_BIZAPP_ID = "bizappid";
    private static final String PROP_NAME = "name";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_VISIBLE = "visible";
    private static final String ALGO_KEY_COUNT = "NOCODE_PLATINFO_COUNT_FORM";
    private static final String PROP_BIZCLOUD = "bizcloud";

    public static class PlatformServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();

            // The permission check runs before any app or form data is loaded.
            NoCodePermHelper.verifyPlatManage();
            List<Map<String, Object>> ret = new ArrayList<>(8);
            List<QFilter> appFilters = new ArrayList<>();
            // An app is counted only if it belongs to the no-code cloud, is not the
            // "nocode_fromtemplate_app" app and is visible; all three filters are passed to the
            // same load.
            appFilters.add(new QFilter(PROP_BIZCLOUD, "=", RestApiServiceLocalCache.getNoCodeCloudId()));
            appFilters.add(new QFilter(PROP_NUMBER, "!=", "nocode_fromtemplate_app"));
            appFilters.add(new QFilter(PROP_VISIBLE, "=", true));
            int records = 0;

            // 获取应用
            DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", PROP_ID, appFilters.toArray(new QFilter[0]));
            // Only the id field is loaded, because the apps are only counted: appNums is the size
            // of this id list.
            List<String> appids = Arrays.stream(apps).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // The row holds appNums, formNums and recordNums, where recordNums is the local
            // counter declared above.
            Map<String, Object> row = Maps.of("appNums", appids.size());
            // 获取个数
            row.put("formNums", FormMetaUtil.getMenuCountInNoCodeCloud());
            row.put("recordNums", records);
            ret.add(row);

            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // The summary is always exactly one row, so the total count is fixed at 1.
            result.setTotalCount(1);
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.debug("nocode AppServiceQueryImpl execute end");

            long endTime = System.currentTimeMillis();
            // Elapsed time is passed as start and end timestamps taken around the whole method,
            // permission check included.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }


    }
}
