package kd.bos.nocode.ext.metadata.entity.filter.processor;

import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;

/**
 * The comparisons the generic builders cannot write (ISNULL, NOTNULL, BETWEEN), in the REST filter
 * language: (f EQ ''), (f NQ ''), ((f BQ 'a') AND (f LQ 'b')). Subclasses in the other builders'
 * packages write the same in their languages through {@link #format}.
 */
public class CompareProcessor {

    public String process(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> values) {
        switch (compareType.getId()) {
            case "ISNULL":
                return format("EQ", fieldName, "");
            case "NOTNULL":
                return format("NQ", fieldName, "");
            default:
                if (values == null || values.size() != 2) {
                    return "";
                }
                return "(" + format("BQ", fieldName, text(values.get(0))) + " AND "
                        + format("LQ", fieldName, text(values.get(1))) + ")";
        }
    }

    /** One comparison of the field with a text value; op is a REST filter operator. */
    protected String format(String op, String fieldName, String value) {
        return String.format("(%s %s '%s')", fieldName, op, value.replace("'", "''"));
    }

    private static String text(FilterValue value) {
        return value.getFieldValue() == null ? "" : value.getFieldValue().toString();
    }
}
