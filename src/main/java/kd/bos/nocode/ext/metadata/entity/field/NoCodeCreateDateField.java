package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.entity.property.CreateDateProp;

/**
 * When the record was created. Filled by the save, not by the user.
 */
public class NoCodeCreateDateField extends Field<CreateDateProp> {
    @Override
    protected CreateDateProp createDynamicProperty() {
        return new CreateDateProp();
    }
}
