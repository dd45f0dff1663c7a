package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A graphic-display field of a no-code form: the graphic's settings; it takes no typed input.
 */
public class NoCodeGraphicDisplayProp extends TextProp implements NoCodeProp {
}
