/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
