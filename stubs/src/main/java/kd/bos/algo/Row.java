/* Stand-in for the hosting platform: one row of a data set. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    /** The field's value as text, null when it has none. */
    public String getString(String field) {
        Object value = row.get(field);
        return value == null ? null : value.toString();
    }

    /** The field's value as a number, or null when it has none. */
    public Double getDouble(String field) {
        Object value = row.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
    }
}
