/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    public CreateDateProp() {
        setPropertyType(java.util.Date.class);
    }
}
