package kd.bos.nocode.ext.property;

import kd.bos.entity.property.MulComboProp;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A no-code multi-select field: its value holds the chosen option values joined by commas.
 */
@PropInfo(name = "多选")
public class NoCodeMulComboProp extends MulComboProp implements NoCodeProp, INoCodeComboProp {
}
