package kd.bos.nocode.ext.util;

import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The field types of workflow filter rows (text, number, date, combo, refbill, pk ...).
 */
public final class WfFieldTypeUtils {
    private WfFieldTypeUtils() {
    }

    public static boolean isRefBill(String fieldType) {
        return NcEntityTypeUtil.isRefBill(fieldType);
    }

    /** True for a record key. */
    public static boolean isPk(String fieldType) {
        return "pk".equalsIgnoreCase(fieldType);
    }

    /** How the row's values are written: dates and numbers as such, anything else as text. */
    public static String getWfFieldType(String fieldType, CompareType compareType) {
        return "date".equalsIgnoreCase(fieldType) || "number".equalsIgnoreCase(fieldType) ? fieldType.toLowerCase() : "text";
    }
}
