/* Stand-in for the hosting platform: a query result set of rows, here held in memory. */
package kd.bos.algo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The number of rows with a value of the field; with distinct, of different values. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() {
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The rows, one Row each. */
    public java.util.Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    /** Groups the rows by the values of the fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    private int next;

    public boolean hasNext() {
        return next < rows.size();
    }

    /** The next row; its fields read as text. */
    public Row next() {
        return new Row(rows.get(next++));
    }
}
