/* Stand-in for the hosting platform: a text property with a value per language. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
    public DynamicLocaleProperty() {
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue ret = new OrmLocaleValue();
        if (value instanceof Map) {
            ret.putAll((Map<String, String>) value);
        } else if (value != null) {
            ret.setLocaleValue(value.toString());
        }
        return ret;
    }
}
