/* Stand-in for the hosting platform: a designed field; it makes the runtime property of its entity. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityItem;

public class Field<T extends DynamicProperty> extends EntityItem<T> {

    public String getFieldName() {
        return getText("FieldName");
    }

    public void setFieldName(String fieldName) {
        put("FieldName", fieldName);
    }

    public boolean isMustInput() {
        return Boolean.parseBoolean(String.valueOf(get("MustInput")));
    }

    public void setMustInput(boolean mustInput) {
        put("MustInput", mustInput);
    }

    /** A new property of this field's kind; a field of no known kind holds text. */
    @SuppressWarnings("unchecked")
    protected T createDynamicProperty() {
        return (T) new TextProp();
    }

    /** The runtime property: name = key, column = FieldName (else "f" + key), caption = name. */
    public T buildDynamicProperty() {
        T prop = createDynamicProperty();
        prop.setName(getKey());
        String column = getFieldName();
        prop.setAlias(column == null || column.isEmpty() ? "f" + getKey() : column);
        LocaleString name = getName();
        prop.setDisplayName(name == null ? new LocaleString(getKey()) : name);
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setMustInput(isMustInput());
        }
        if (get("FieldRequired") != null) {
            prop.setCustomProperty("FieldRequired", getText("FieldRequired"));
        }
        setupDynamicProperty(prop);
        return prop;
    }

    /** Copies this field's settings onto its property. */
    protected void setupDynamicProperty(T prop) {
    }
}
