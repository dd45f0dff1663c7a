package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ComboProp;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A no-code single-select field.
 */
@PropInfo(name = "单选")
public class NoCodeComboProp extends ComboProp implements NoCodeProp, INoCodeComboProp {
}
