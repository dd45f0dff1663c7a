package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;

/**
 * The user who created the record. Filled by the save, not by the user.
 */
public class NoCodeCreatorField extends Field<NoCodeCreatorProp> {
    @Override
    protected NoCodeCreatorProp createDynamicProperty() {
        return new NoCodeCreatorProp();
    }
}
