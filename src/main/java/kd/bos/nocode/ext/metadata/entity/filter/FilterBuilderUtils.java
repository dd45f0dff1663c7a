package kd.bos.nocode.ext.metadata.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Filter rows from their saved maps, and the values of a row as filter text.
 */
public final class FilterBuilderUtils {
    private FilterBuilderUtils() {
    }

    /** The rows {fieldName, fieldType, compareType, value}; a value may be a list, its JSON text or a single value. */
    public static List<FilterItem> convert(List<Map<String, Object>> rows) {
        List<FilterItem> items = new ArrayList<>();
        if (rows == null) {
            return items;
        }
        for (Map<String, Object> row : rows) {
            FilterItem item = new FilterItem();
            item.setFieldName((String) row.get("fieldName"));
            item.setFieldType((String) row.get("fieldType"));
            item.setCompareType((String) row.get("compareType"));
            item.setValue(ListFilterConfigUtils.getValueList(row.get("value")).stream().map(m -> {
                FilterValue value = new FilterValue();
                value.setFieldValue(m.get("fieldValue"));
                value.setType((String) m.get("_type"));
                return value;
            }).collect(Collectors.toList()));
            items.add(item);
        }
        return items;
    }

    /** The values joined with commas; dates of a date field as date-time text, numbers without trailing zeros. */
    public static String valueList2String(IDataEntityProperty fieldProp, List<FilterValue> values) {
        return valueList2String(fieldProp instanceof DateTimeProp ? "date" : null, values);
    }

    /** As {@link #valueList2String(IDataEntityProperty, List)} for a workflow field type (text, number, date...). */
    public static String valueList2String(String wfFieldType, List<FilterValue> values) {
        if (values == null) {
            return "";
        }
        return values.stream().map(FilterValue::getFieldValue).filter(Objects::nonNull).map(v -> {
            if (v instanceof Date) {
                return DateTimeUtils.formatDateTime((Date) v);
            }
            if ("date".equals(wfFieldType) && v instanceof Number) {
                return DateTimeUtils.formatDateTime(new Date(((Number) v).longValue()));
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            return v.toString();
        }).collect(Collectors.joining(","));
    }
}
