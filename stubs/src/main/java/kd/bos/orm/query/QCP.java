/* Stand-in for the hosting platform: the comparison operators of a QFilter. */
package kd.bos.orm.query;

public final class QCP {
    /** The value is one of a collection. */
    public static final String in = "in";

    private QCP() {
    }
}
