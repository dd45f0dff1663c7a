/* Stand-in for the hosting platform: a property that holds another data entity (a reference). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LazyRef;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** A key that is set instead of an entity is resolved when the property is read. */
    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof LazyRef) {
            return value;
        }
        if ("".equals(value) || Long.valueOf(0L).equals(value) || "0".equals(value)) {
            return null;
        }
        return refByPk(value);
    }

    /** Makes the lazy reference of a stored key; a type that is kept nowhere keeps the key unresolved. */
    public Object refByPk(Object pk) {
        return pk;
    }
}
