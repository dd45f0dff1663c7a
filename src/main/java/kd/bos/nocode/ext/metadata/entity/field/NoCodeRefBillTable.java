package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * A reference table of the no-code designer: the records of another form that refer to this record; it stores nothing.
 */
public class NoCodeRefBillTable extends Field<NoCodeRefBillTableProp> {
    @Override
    protected NoCodeRefBillTableProp createDynamicProperty() {
        return new NoCodeRefBillTableProp();
    }
}
