/*
 * Declares the rich-text field of the no-code designer, whose runtime property is a new
 * NoCodeRichTextProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;

/**
 * A rich-text field of the no-code designer.
 */
public class NoCodeRichTextField extends Field<NoCodeRichTextProp> {
    @Override
    protected NoCodeRichTextProp createDynamicProperty() {
        return new NoCodeRichTextProp();
    }
}
