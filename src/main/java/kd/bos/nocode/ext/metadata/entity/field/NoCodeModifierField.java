package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeModifierProp;

/**
 * The user who last changed the record. Filled by the save, not by the user.
 */
public class NoCodeModifierField extends Field<NoCodeModifierProp> {
    @Override
    protected NoCodeModifierProp createDynamicProperty() {
        return new NoCodeModifierProp();
    }
}
