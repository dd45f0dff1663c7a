/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class VarcharProp extends TextProp implements PKFieldProp {
    public VarcharProp() {
        setPropertyType(String.class);
    }
}
