/*
 * Holds one saved filter row; FilterBuilderUtils.convert fills it from a row map, reading each
 * value through ListFilterConfigUtils.getValueList into FilterValue objects.
 */
package kd.bos.nocode.ext.metadata.entity.filter.pojo;

import java.util.List;

/**
 * A filter row as designers save it: {fieldName, fieldType, compareType (a NoCodeFilterMetadata
 * id), value: [{fieldValue}]}.
 */
public class FilterItem {
    private String fieldName;
    private String fieldType;
    private String compareType;
    /**
     * A list, because IN, NI and BETWEEN can take several values; BETWEEN needs exactly two, the
     * lower bound and then the upper bound.
     */
    private List<FilterValue> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
