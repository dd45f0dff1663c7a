package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * A reference to one or more records of another form: the value is their ids joined by commas.
 */
@PropInfo(name = "多选关联")
public class NoCodeMulRefBillProp extends TextProp implements NoCodeProp, INoCodeRefBillProp {
    private String billEntityId;
    private boolean multiSelect;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
