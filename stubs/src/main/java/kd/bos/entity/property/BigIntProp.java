/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
        setPropertyType(Long.class);
    }
}
