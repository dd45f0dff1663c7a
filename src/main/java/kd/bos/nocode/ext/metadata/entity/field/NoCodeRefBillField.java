package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

/**
 * A single reference field of the no-code designer: BillEntityIdEx names the referenced form.
 */
public class NoCodeRefBillField extends Field<NoCodeRefBillProp> {
    @Override
    protected NoCodeRefBillProp createDynamicProperty() {
        return new NoCodeRefBillProp();
    }

    @Override
    protected void setupDynamicProperty(NoCodeRefBillProp prop) {
        prop.setBaseEntityId(getText("BillEntityIdEx"));
    }
}
