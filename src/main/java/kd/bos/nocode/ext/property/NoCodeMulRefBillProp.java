package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * A reference to several records of another form, kept as their comma-joined keys.
 */
public class NoCodeMulRefBillProp extends FieldProp implements NoCodeProp, INoCodeRefBillProp {
    private String billEntityId;

    public NoCodeMulRefBillProp() {
        setPropertyType(String.class);
    }

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public DynamicObject[] loadRefBillObjects(String pks, String field) {
        return NoCodeRefBillProp.loadRecords(billEntityId, pks, field);
    }
}
