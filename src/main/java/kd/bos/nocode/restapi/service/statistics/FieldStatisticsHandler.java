package kd.bos.nocode.restapi.service.statistics;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * One statistic of a field over the records of a form that meet the filters. The answer is keyed
 * by the code of the report type it gives (ReportTypeEnum), e.g. {@code {"sum": {value, label}}}.
 */
public interface FieldStatisticsHandler {

    Map<String, Object> handle(String formId, String fieldName, QFilter[] filters);

    /** As {@link #handle(String, String, QFilter[])}, for one value of the field (a group's value). */
    Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue);
}
