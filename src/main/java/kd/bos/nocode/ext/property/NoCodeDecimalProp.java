package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/**
 * A no-code number field.
 */
public class NoCodeDecimalProp extends DecimalProp implements NoCodeProp {
}
