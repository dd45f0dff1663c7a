/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }
}
