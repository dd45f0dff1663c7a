package kd.bos.nocode.restapi.service.util;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.restapi.filter.impl.FormulaFilterBuilder;

/**
 * Filter rows as formula text, for conditions evaluated by the formula engine.
 */
public final class FormulaFilterUtils {
    private FormulaFilterUtils() {
    }

    /** The rows on the fields of a form. */
    public static String buildFilter(List<Map<String, Object>> rows, String formId) {
        return FormulaFilterBuilder.getInstance().buildFilter(FilterBuilderUtils.convert(rows), formId);
    }

    /** The rows on workflow variables (no form). */
    public static String buildFilter(List<Map<String, Object>> rows) {
        return FormulaFilterBuilder.getInstance().buildFilter(FilterBuilderUtils.convert(rows));
    }
}
