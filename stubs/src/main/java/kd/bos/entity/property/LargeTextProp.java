/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        setPropertyType(String.class);
    }
}
