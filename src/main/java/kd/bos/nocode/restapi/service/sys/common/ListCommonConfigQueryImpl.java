package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.nocode.util.ListConfigUtils;

/**
 * GET .../common/list_common_config?appid=&amp;formid=&amp;env=design|runtime: the settings every list of a form
 * shares, one row {appid, formid, pageSize, statInfo}: the page size (ListPageRepository; 20 when none is
 * kept) and the fields on the statistics panel [{fieldName, rptType, panelType, fieldValue}]
 * (bos_nocode_statconfig), each as kept for the env: in the designer the design's, at runtime the current
 * user's, else the design's.
 */
public class ListCommonConfigQueryImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/list_common_config/?$");
    private static final int DEFAULT_PAGE_SIZE = 20;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        String appId = query.get("appid");
        String formId = ListConfigQueryImpl.required(query.get("formid"), "formid");
        long userId = ListConfigUtils.getDBUserIdByEnv(query.get("env"));
        Integer pageSize = new ListPageRepositoryImpl().find(appId, formId, userId);
        DynamicObject stat = ListConfigUtils.loadForUser("bos_nocode_statconfig", "statinfo", appId, formId, userId);
        List<Map<String, Object>> statInfo = stat == null || stat.getString("statinfo") == null ? new ArrayList<>()
                : (List) SerializationUtils.fromJsonStringToList(stat.getString("statinfo"), Map.class);
        ListConfigUtils.clearNoExistField(formId, statInfo);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("appid", appId);
        row.put("formid", formId);
        row.put("pageSize", pageSize == null ? DEFAULT_PAGE_SIZE : pageSize);
        row.put("statInfo", statInfo);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return ListConfigQueryImpl.answer(rows, 1, start);
    }
}
