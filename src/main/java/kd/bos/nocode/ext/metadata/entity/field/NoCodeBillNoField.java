package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.entity.property.BillNoProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * The bill-no field of a no-code form: the number of each record, given by the form's code rule
 * when the record is saved without one.
 */
public class NoCodeBillNoField extends Field<BillNoProp> {
    @Override
    protected BillNoProp createDynamicProperty() {
        return new BillNoProp();
    }
}
