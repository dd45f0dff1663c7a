package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;

/**
 * A reference field of the no-code designer: BillEntityIdEx names the referenced form, MultiSelect
 * lets it hold several records, ShowType says how they are shown.
 */
public class NoCodeMulRefBillField extends Field<NoCodeMulRefBillProp> {
    @Override
    protected NoCodeMulRefBillProp createDynamicProperty() {
        return new NoCodeMulRefBillProp();
    }

    @Override
    protected void setupDynamicProperty(NoCodeMulRefBillProp prop) {
        prop.setBillEntityId(getText("BillEntityIdEx"));
        prop.setMultiSelect(Boolean.parseBoolean(getText("MultiSelect")));
        prop.setCustomProperty("showType", get("ShowType"));
    }
}
