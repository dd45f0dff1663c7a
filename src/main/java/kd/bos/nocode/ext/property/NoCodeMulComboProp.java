package kd.bos.nocode.ext.property;

import kd.bos.entity.property.MulComboProp;
import kd.bos.nocode.property.INoCodeComboProp;

/**
 * A no-code multi-select field: its value holds the chosen option values joined by commas.
 */
public class NoCodeMulComboProp extends MulComboProp implements NoCodeProp, INoCodeComboProp {
}
