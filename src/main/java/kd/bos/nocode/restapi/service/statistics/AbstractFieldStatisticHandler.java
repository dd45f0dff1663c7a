package kd.bos.nocode.restapi.service.statistics;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A statistic that may look at one value of the field; without one it is given null.
 */
public abstract class AbstractFieldStatisticHandler implements FieldStatisticsHandler {

    /** The most records a statistic reads. */
    protected static final int TOP = 100000;

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters) {
        return handle(formId, fieldName, filters, null);
    }
}
