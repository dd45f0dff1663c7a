/*
 * Declares the text field of the no-code designer and copies its MaxLength and Password design
 * values onto the NoCodeTextProp it builds.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeTextProp;

/**
 * A text field of the no-code designer.
 */
public class NoCodeTextField extends Field<NoCodeTextProp> {

    public int getMaxLength() {
        Object value = get("MaxLength");
        // A missing MaxLength gives 0, and a number or its text, such as "255", is parsed; any
        // other text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public void setMaxLength(int maxLength) {
        put("MaxLength", maxLength);
    }

    public boolean isPassword() {
        return Boolean.parseBoolean(String.valueOf(get("Password")));
    }

    @Override
    protected NoCodeTextProp createDynamicProperty() {
        return new NoCodeTextProp();
    }

    @Override
    protected void setupDynamicProperty(NoCodeTextProp prop) {
        prop.setMaxLength(getMaxLength());
        prop.setPassword(isPassword());
    }
}
