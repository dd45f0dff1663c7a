package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Turns the filter rows of the list's condition panel (and of saved default filters) into query
 * conditions on a form.
 */
public interface NoCodeFilterService {

    /**
     * The conditions of the rows, all of which must hold. A row is
     * {@code {fieldName, compareType, value: [{fieldValue}, ...]}}.
     */
    QFilter[] getQFilters(String formId, List<Map<String, Object>> filterRows);
}
