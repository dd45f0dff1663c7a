package kd.bos.nocode.ext.property;

import kd.bos.entity.property.RefBillProp;

/**
 * A reference to a record of another form.
 */
public class NoCodeRefBillProp extends RefBillProp implements NoCodeProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
