/* Stand-in for the hosting platform: a row of a list filter: brackets, compare type, field, logic to the next row, values. */
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    private final String leftBracket;
    private final String compareType;
    private final String fieldName;
    private final String rightBracket;
    private final String logic;
    private final List<FilterValue> value;

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
                           List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FilterValue> getValue() {
        return value;
    }
}
