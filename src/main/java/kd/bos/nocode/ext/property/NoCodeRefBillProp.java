package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;

/**
 * A reference to a record of another form.
 */
public class NoCodeRefBillProp extends BasedataProp implements NoCodeProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
