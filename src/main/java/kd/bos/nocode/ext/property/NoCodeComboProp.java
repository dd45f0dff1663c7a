package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ComboProp;
import kd.bos.nocode.property.INoCodeComboProp;

/**
 * A no-code single-select field.
 */
public class NoCodeComboProp extends ComboProp implements NoCodeProp, INoCodeComboProp {
}
