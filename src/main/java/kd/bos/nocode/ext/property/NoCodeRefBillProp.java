package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * A reference to a record of another form.
 */
public class NoCodeRefBillProp extends BasedataProp implements NoCodeProp, INoCodeRefBillProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    /** A template import does not fill references (its sheets drop their columns). */
    @Override
    public boolean isImportable() {
        return false;
    }
}
