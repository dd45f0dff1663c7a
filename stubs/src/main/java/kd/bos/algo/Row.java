/* Stand-in for the hosting platform: one row of a DataSet. */
package kd.bos.algo;

public interface Row {
    /** The field's value as text, null when it has none. */
    String getString(String field);
}
