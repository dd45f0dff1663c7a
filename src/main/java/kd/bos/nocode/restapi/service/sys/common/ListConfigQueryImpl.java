package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.util.ListConfigUtils;

/**
 * The list configuration of a form (query keys appid, formid, env): one row with the list's columns
 * (listItemConfig: {number, name}) and its filter fields (listFilterConfig: {fieldName, name}), both
 * from the form's list columns. Minimal: form access between apps reads it; the list-configuration
 * routes of the common service extend it.
 */
public class ListConfigQueryImpl implements QueryRestApiService {

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        Map<String, String> query = param.getRequest().getHttpQueryString();
        List<Map<String, Object>> items = ListConfigUtils.getListItemConfig(query.get("formid"));
        List<Map<String, Object>> filters = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            Map<String, Object> filter = new LinkedHashMap<>();
            filter.put("fieldName", item.get("number"));
            filter.put("name", item.get("name"));
            filters.add(filter);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("appid", query.get("appid"));
        row.put("formid", query.get("formid"));
        row.put("listItemConfig", items);
        row.put("listFilterConfig", filters);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(rows);
        result.setTotalCount(1);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }
}
