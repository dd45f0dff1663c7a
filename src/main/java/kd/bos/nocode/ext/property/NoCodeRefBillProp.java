package kd.bos.nocode.ext.property;

import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A reference to a record of another form.
 */
@PropInfo(name = "关联")
public class NoCodeRefBillProp extends RefBillProp implements NoCodeProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    /** The number of the form whose records are referred to. */
    public String getBillEntityNumber() {
        return getBaseEntityId();
    }
}
