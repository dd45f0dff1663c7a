package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A multi-line text field of a no-code form.
 */
public class NoCodeTextAreaProp extends TextProp implements NoCodeProp {
}
