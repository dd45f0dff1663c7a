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
}
