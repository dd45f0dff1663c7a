package kd.bos.nocode.ext.property;

import kd.bos.entity.property.MulBasedataProp;

/**
 * A reference to several records of another form.
 */
public class NoCodeMulRefBillProp extends MulBasedataProp implements NoCodeProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
