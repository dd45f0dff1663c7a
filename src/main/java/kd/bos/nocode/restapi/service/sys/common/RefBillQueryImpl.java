package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * GET .../common/ref_bill?appId=: what a reference field of a form of the app may point at,
 * rows {label, value} (NcEntityTypeUtil.buildRefBillData: the app's forms, the users, the departments).
 * GET .../common/ref_bill/{formId}[?search=&amp;page_no=&amp;page_size=&amp;displayProperty=]: the records of that form
 * to pick from, rows {id, name} as the list query gives them to the current user; name is the display
 * field (displayProperty, else billno when the form has one, else its first text column).
 */
public class RefBillQueryImpl implements QueryRestApiService {
    private static final Pattern ROUTE = Pattern.compile("^/ref_bill(/(\\w+))?/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long start = System.currentTimeMillis();
        String url = param.getRequest().getUrl();
        Matcher matcher = ROUTE.matcher(url.substring(url.lastIndexOf("/ref_bill")));
        String formId = matcher.find() ? matcher.group(2) : null;
        Map<String, String> query = param.getRequest().getHttpQueryString();
        if (formId == null) {
            JSONArray choices = (JSONArray) NcEntityTypeUtil.buildRefBillData(ListConfigQueryImpl.required(query.get("appId"), "appId")).get("data");
            List<Map<String, Object>> rows = (List) choices;
            return ListConfigQueryImpl.answer(rows, rows.size(), start);
        }
        String display = query.get("displayProperty");
        if (display == null) {
            MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
            display = NcEntityTypeUtil.findProperty(type, "billno") != null ? "billno" : ListExportServiceImpl.columns(formId, null).keySet()
                    .stream().filter(f -> NcEntityTypeUtil.findProperty(type, f) instanceof TextProp).findFirst().orElse("id");
        }
        Map<String, String> keys = new LinkedHashMap<>();
        if (query.get("search") != null) {
            keys.put("search", query.get("search"));
        }
        RestApiQueryResult result = ListExportServiceImpl.queryList(param.getAppNumber(), formId, keys, Collections.singleton(display),
                Math.max(1, param.getPage_no()), param.getPage_size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> record : result.getRows()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", record.get("id"));
            row.put("name", ListExportServiceImpl.text(record.get(display)));
            rows.add(row);
        }
        RestApiServiceData<RestApiQueryResult> answer = ListConfigQueryImpl.answer(rows, result.getTotalCount(), start);
        answer.getResponse().getData().setLastPage(result.isLastPage());
        return answer;
    }
}
