package kd.bos.nocode.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Date ranges of filter rows (compare type BETWEEN): an end left open gets the earliest or the
 * latest date.
 */
public final class DataRangeCompareUtil {
    private static final String MIN = "1970-01-01 00:00:00";
    private static final String MAX = "9999-12-31 23:59:59";

    private DataRangeCompareUtil() {
    }

    public static boolean isDateRangeCompare(Map<String, Object> filterRow) {
        return "BETWEEN".equalsIgnoreCase(String.valueOf(filterRow.get("compareType")));
    }

    /** The end's value, or the open start's or end's default. */
    public static String getFieldValueWithDefault(boolean isStart, String value) {
        return StringUtils.isBlank(value) ? (isStart ? MIN : MAX) : value;
    }

    /** As {@link #getFieldValueWithDefault(boolean, String)} for the value item of a range's value list. */
    public static Object getFieldValueWithDefault(List<Map<String, Object>> valueList, Map<String, Object> item, Object value) {
        return StringUtils.isBlank(value) ? getFieldValueWithDefault(valueList.indexOf(item) == 0, null) : value;
    }
}
