package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;

/**
 * When the record was last changed. Filled by the save, not by the user.
 */
public class NoCodeModifyDateField extends Field<DateTimeProp> {
    @Override
    protected DateTimeProp createDynamicProperty() {
        return new ModifyDateProp();
    }
}
