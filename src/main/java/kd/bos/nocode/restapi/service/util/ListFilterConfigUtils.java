package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;

/**
 * The filter rows that list and workflow designers save ({fieldName, fieldType, compareType,
 * value: [{fieldValue, _type}]}) as REST filter text.
 */
public final class ListFilterConfigUtils {
    private ListFilterConfigUtils() {
    }

    /**
     * The values of a row as maps with fieldValue: a list of maps or values, its JSON text, or one
     * value (a text that is no JSON list is one value). Null gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getValueList(Object value) {
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            value = JSON.parseArray((String) value);
        }
        List<Map<String, Object>> ret = new ArrayList<>();
        if (value == null) {
            return ret;
        }
        for (Object item : value instanceof Collection ? (Collection<Object>) value : List.of(value)) {
            if (item instanceof Map) {
                ret.add((Map<String, Object>) item);
            } else {
                Map<String, Object> map = new HashMap<>(2);
                map.put("fieldValue", item);
                ret.add(map);
            }
        }
        return ret;
    }

    /** The rows of a form as REST filter text (rows joined with AND; "" when there are none). */
    public static String buildFilter(List<Map<String, Object>> rows, String formId) {
        return RestApiFilterBuilder.getInstance().buildFilter(FilterBuilderUtils.convert(rows), formId);
    }
}
