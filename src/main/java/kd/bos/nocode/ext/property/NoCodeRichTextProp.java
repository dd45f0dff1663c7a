package kd.bos.nocode.ext.property;

import kd.bos.entity.property.LargeTextProp;

/**
 * A rich-text field of a no-code form: its HTML.
 */
public class NoCodeRichTextProp extends LargeTextProp implements NoCodeProp {
}
