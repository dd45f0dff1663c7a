package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The conditions of filter rows ({fieldName, compareType, value}) on a form.
 */
public interface NoCodeFilterService {
    QFilter[] getQFilters(String entityNumber, List<Map<String, Object>> filterRows);
}
