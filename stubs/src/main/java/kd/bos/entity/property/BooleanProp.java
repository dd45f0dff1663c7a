/* Stand-in for the hosting platform: a yes/no field property. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    private Boolean defValue;

    /** The value of a new entity's field; false unless set. */
    public void setDefValue(Boolean defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return defValue != null ? defValue : super.createDefaultValue(owner);
    }
}
