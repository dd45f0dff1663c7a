package kd.bos.nocode.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A form's list query as its open API answers it, for workflow nodes that query through the API.
 * The query runs as the list route would (the REST filter language read by FilterUtil, the records
 * as REST rows) through QueryServiceHelper; the list route's service is not in this build.
 */
public final class OpenApiUtil {
    private OpenApiUtil() {
    }

    /**
     * The records of the form whose fields equal the given values (value to field), newest first, at
     * most top (one unless multi): {errorCode "0", message, data: {rows}}; a filter the form cannot
     * read gives its errorCode "400" and message.
     *
     * @param apiId the form API the node names; a form's API is its list query, so only formId decides
     */
    public static Map<String, Object> getDataByOpenApi(String apiId, String formId, Map<Object, String> valueToField,
                                                       Integer top, boolean multi) {
        Map<String, Object> ret = new LinkedHashMap<>();
        String number = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        String filter = valueToField.entrySet().stream()
                .map(e -> String.format("(%s EQ '%s')", e.getValue(), String.valueOf(e.getKey()).replace("'", "''")))
                .collect(Collectors.joining(" AND "));
        QFilter[] filters;
        try {
            filters = FilterUtil.getQFilters(number, filter);
        } catch (RuntimeException e) {
            ret.put("errorCode", "400");
            ret.put("message", e.getMessage());
            return ret;
        }
        String select = NcEntityTypeUtil.getSelectPropertiesIncludePkId(number);
        int limit = multi ? (top == null || top <= 0 ? Integer.MAX_VALUE : top) : 1;
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(select.split(",")));
        JSONArray rows = new JSONArray();
        for (DynamicObject record : QueryServiceHelper.query(number, select, filters, "id desc", limit)) {
            rows.add(new JSONObject(PropertyHandleUtil.toMap(record.get("id"), number, "$", record, fields, false)));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", rows);
        ret.put("errorCode", "0");
        ret.put("message", null);
        ret.put("data", data);
        return ret;
    }
}
