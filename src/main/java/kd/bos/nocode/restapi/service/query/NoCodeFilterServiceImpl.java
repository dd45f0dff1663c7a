package kd.bos.nocode.restapi.service.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * Filter rows to conditions through the REST filter language: each row
 * {@code {fieldName, compareType, value}} becomes {@code (fieldName OP 'v')} (a list
 * {@code ('v1','v2')} for IN and NI), the rows joined with AND. The compare type is an operator of
 * the language (EQ, NQ, BT, LT, BQ, LQ, IN, NI, CS, BG, NC); a value is a list of
 * {@code {fieldValue}} items or a plain value. Rows on fields the form lacks are left out.
 */
public class NoCodeFilterServiceImpl implements NoCodeFilterService {

    @Override
    public QFilter[] getQFilters(String formId, List<Map<String, Object>> filterRows) {
        if (filterRows == null || filterRows.isEmpty()) {
            return new QFilter[0];
        }
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        List<String> conditions = new ArrayList<>();
        for (Map<String, Object> row : filterRows) {
            String field = String.valueOf(row.get("fieldName"));
            String op = String.valueOf(row.get("compareType")).toUpperCase();
            if (!FilterVisitor.operators.containsKey(op)) {
                throw new RestApiException(ResManager.loadKDString("不支持的比较符：%s", "NoCodeFilterServiceImpl_0", "bos-nocode-service", op));
            }
            if (NcEntityTypeUtil.findProperty(type, field) == null) {
                continue;
            }
            List<String> values = values(row.get("value")).stream()
                    .map(v -> "'" + String.valueOf(v).replace("'", "") + "'").collect(Collectors.toList());
            String value = "IN".equals(op) || "NI".equals(op) ? "(" + String.join(",", values) + ")"
                    : values.isEmpty() ? "''" : values.get(0);
            conditions.add("(" + field + " " + op + " " + value + ")");
        }
        return conditions.isEmpty() ? new QFilter[0] : FilterUtil.getQFilters(type.getName(), String.join(" AND ", conditions));
    }

    /** The values of a row: the fieldValue of each item of a list, or the value itself. */
    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            Object v = item instanceof Map ? ((Map<?, ?>) item).get("fieldValue") : item;
            if (v != null) {
                values.add(v);
            }
        }
        return values;
    }
}
