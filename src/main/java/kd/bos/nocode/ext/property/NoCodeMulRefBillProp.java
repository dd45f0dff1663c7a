package kd.bos.nocode.ext.property;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A reference to several records of another form (people, orgs or records of a no-code form).
 */
@PropInfo(name = "多选关联")
public class NoCodeMulRefBillProp extends MulBasedataProp implements NoCodeProp {

    /** The form whose records are referred to. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    /** The number of the form whose records are referred to. */
    public String getBillEntityNumber() {
        return getBaseEntityId();
    }
}
