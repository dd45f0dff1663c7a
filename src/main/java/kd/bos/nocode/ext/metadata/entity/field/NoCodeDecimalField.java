package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;

/**
 * A number field of the no-code designer.
 */
public class NoCodeDecimalField extends Field<NoCodeDecimalProp> {
    @Override
    protected NoCodeDecimalProp createDynamicProperty() {
        return new NoCodeDecimalProp();
    }

    /** Precision (digits) and Scale (decimals) of the design, when given. */
    @Override
    protected void setupDynamicProperty(NoCodeDecimalProp prop) {
        if (get("Precision") != null) {
            prop.setPrecision(Integer.parseInt(getText("Precision")));
        }
        if (get("Scale") != null) {
            prop.setScale(Integer.parseInt(getText("Scale")));
        }
    }
}
