/*
 * Counts the form's records that meet the filters with an ORM count on id, and returns the number
 * as the total entry of an aggregation map.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The number of records: {@code {total: {value: "3", label: "合计"}}}.
 */
public class TotalStatHandler extends AbstractFieldStatisticHandler {

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // The field name and value play no part in the result. The count is capped at TOP
        // (100000).
        int total = ORM.create().count("TotalStatHandler", formId, "id", filters, null, TOP);
        return new HashMap<>(StatMapUtils.getAggregationMap(ReportTypeEnum.TOTAL, String.valueOf(total)));
    }
}
