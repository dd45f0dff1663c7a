/*
 * Computes one aggregate, chosen by the report type given at construction, over a number field of
 * the form's records that meet the filters. It reads the field's values, parses the non-blank ones
 * as decimals, sums them once, and then uses the type to pick the sum, the average, the maximum or
 * the minimum.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The sum, average, maximum or minimum of a number field over the records, with two decimals:
 * {@code {sum: {value: "12.50", label: "求和"}}}. Blank values are left out; with no value the sum
 * is "0.00" and the others are "".
 */
public class AggregateStatHandler extends AbstractFieldStatisticHandler {
    private final ReportTypeEnum type;

    public AggregateStatHandler(ReportTypeEnum type) {
        this.type = type;
    }

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        List<BigDecimal> values = new ArrayList<>();
        // The query reads at most TOP (100000) rows, so records beyond that are not included in
        // the result.
        for (DynamicObject row : QueryServiceHelper.query(formId, "id," + fieldName, filters, null, TOP)) {
            Object value = row.get(fieldName);
            if (value != null && !"".equals(value)) {
                // The value is parsed from its string form, so a value that is not a number throws
                // NumberFormatException.
                values.add(new BigDecimal(value.toString()));
            }
        }
        BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal result;
        switch (type) {
            case AVG:
                // The average rounds half up to two decimals, e.g. 1, 2 and 2 give 5 / 3 = 1.67.
                // With no values the result is null rather than a division by zero.
                result = values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), 2, RoundingMode.HALF_UP);
                break;
            case MAX:
                result = values.stream().max(BigDecimal::compareTo).orElse(null);
                break;
            case MIN:
                result = values.stream().min(BigDecimal::compareTo).orElse(null);
                break;
            default:
                // SUM, and any other type passed in, takes the sum. With no values this stays ZERO
                // and shows as "0.00".
                result = sum;
        }
        // toPlainString avoids exponent notation, e.g. 1E+3 becomes "1000.00".
        String text = result == null ? "" : result.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return new HashMap<>(StatMapUtils.getAggregationMap(type, text));
    }
}
