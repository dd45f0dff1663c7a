package kd.bos.nocode.ext.property;

import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * A reference to a record of another form.
 */
@PropInfo(name = "关联")
public class NoCodeRefBillProp extends RefBillProp implements NoCodeProp, INoCodeRefBillProp {

    /** The form whose records are referred to. */
    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    /** The number of the form whose records are referred to. */
    @Override
    public String getBillEntityNumber() {
        return getBaseEntityId();
    }

    /** A template import does not fill references (its sheets drop their columns). */
    @Override
    public boolean isImportable() {
        return false;
    }
}
