package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A no-code number field.
 */
@PropInfo(name = "数字")
public class NoCodeDecimalProp extends DecimalProp implements NoCodeProp {
}
