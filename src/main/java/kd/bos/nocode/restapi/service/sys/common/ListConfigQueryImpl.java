package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * GET .../common/list_config?appid=&amp;formid=&amp;env=design|runtime: the list configuration of a form,
 * one row {appid, formid, listItemConfig, listFilterConfig}: the list's columns [{number, name, ...}] and its
 * filter fields [{fieldName, name, ...}]. The configuration kept for the env (ListConfigSaveImpl,
 * bos_nocode_listconfig) is read: in the designer the design's, at runtime the current user's, else the
 * design's. A list not kept is the form's list columns (ListConfigUtils), each also a filter field. Entries
 * of fields the form no longer has are left out.
 */
public class ListConfigQueryImpl implements QueryRestApiService {
    static final String ENTITY = "bos_nocode_listconfig";
    static final String ITEMS = "listItemConfig";
    static final String FILTERS = "listFilterConfig";
    private static final Pattern ROUTE = Pattern.compile("^/list_config/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(getConfig(query.get("appid"), query.get("formid"), query.get("env")));
        return answer(rows, 1, start);
    }

    /** The value of a parameter that must be given; refused when blank. */
    public static String required(String value, String name) {
        if (StringUtils.isBlank(value)) {
            throw new RestApiException(ResManager.loadKDString("%s不能为空", "ListConfigQueryImpl_0", "bos-nocode-service", name));
        }
        return value;
    }

    /**
     * A successful query answer of the rows, the count of all rows being total, marked as the last page;
     * start is when the call began.
     */
    public static RestApiServiceData<RestApiQueryResult> answer(List<Map<String, Object>> rows, long total, long start) {
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(rows);
        result.setTotalCount(total);
        result.setLastPage(true);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /** The list configuration of the app's form for the env: {appid, formid, listItemConfig, listFilterConfig}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, Object> getConfig(String appId, String formId, String env) {
        required(formId, "formid");
        DynamicObject kept = ListConfigUtils.loadForUser(ENTITY, "listitemconfig,listfilterconfig", appId, formId, ListConfigUtils.getDBUserIdByEnv(env));
        String items = kept == null ? null : kept.getString("listitemconfig");
        String filters = kept == null ? null : kept.getString("listfilterconfig");
        List<Map<String, Object>> itemConfig = StringUtils.isBlank(items) ? ListConfigUtils.getListItemConfig(formId) : (List) JSON.parseArray(items, Map.class);
        List<Map<String, Object>> filterConfig;
        if (StringUtils.isBlank(filters)) {
            filterConfig = new ArrayList<>();
            for (Map<String, Object> item : ListConfigUtils.getListItemConfig(formId)) {
                Map<String, Object> filter = new LinkedHashMap<>();
                filter.put("fieldName", item.get("number"));
                filter.put("name", item.get("name"));
                filterConfig.add(filter);
            }
        } else {
            filterConfig = (List) JSON.parseArray(filters, Map.class);
        }
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        itemConfig.removeIf(item -> NcEntityTypeUtil.findProperty(type, String.valueOf(item.get("number"))) == null);
        ListConfigUtils.clearNoExistField(formId, filterConfig);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("appid", appId);
        row.put("formid", formId);
        row.put(ITEMS, itemConfig);
        row.put(FILTERS, filterConfig);
        return row;
    }
}
