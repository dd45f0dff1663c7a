/*
 * Turns a "date not in range" condition into two simple filter rows on the same field. The first
 * row compares the field with the lower bound using the key that CompareTypeMapper gives for
 * DATE_LT. The second compares it with the upper bound using the key mapped for DATE_BT.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.constant.CompareTypeMapper;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverter;

/**
 * 日期不在范围内 操作符
 *
 */
public class DateNotBetweenConverter implements SimpleFilterRowConverter {

    @Override
    public List<SimpleFilterRow> convert(IDataEntityProperty fieldProp, CompareTypeEnum compareTypeEnum, List<Object> valueList) {
        // Exactly two values are required, lower bound first and upper bound second; any other
        // count is rejected with a localized RestApiException.
        if (valueList.size() != 2) {
            throw new RestApiException(ResManager.loadKDString("日期不在...中，参数异常", "DateNotBetweenConverter_0", "bos-nocode-service", new Object[0]));
        }
        // Both values are cast to String, so a non-string element fails here with a
        // ClassCastException.
        String min = (String) valueList.get(0);
        String max = (String) valueList.get(1);
        String fieldName = fieldProp.getName();

        String ltKey = CompareTypeMapper.getMapperKey(fieldProp, CompareTypeEnum.DATE_LT);

        String btKey = CompareTypeMapper.getMapperKey(fieldProp, CompareTypeEnum.DATE_BT);
        SimpleFilterRow minFilterRow = new SimpleFilterRow("",
                ltKey, fieldName, "", "0", getFilterValues(min));
        SimpleFilterRow maxFilterRow = new SimpleFilterRow("",
                btKey, fieldName, "", "0", getFilterValues(max));
        // The lower-bound row is always added first and the upper-bound row second, matching the
        // order of the input values.
        List<SimpleFilterRow> simpleFilterRows = new ArrayList<>(2);
        simpleFilterRows.add(minFilterRow);
        simpleFilterRows.add(maxFilterRow);
        return simpleFilterRows;
    }

    /**
     * Wraps one bound in a one-element FilterValue list, because each SimpleFilterRow takes its
     * values as a list.
     */
    private List<FilterValue> getFilterValues(String value) {
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        List<FilterValue> filterValues = new ArrayList<>(1);
        filterValues.add(filterValue);
        return filterValues;
    }
}
