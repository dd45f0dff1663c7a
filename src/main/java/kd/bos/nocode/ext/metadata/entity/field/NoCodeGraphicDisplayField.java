/*
 * Declares the graphic-display field of the no-code designer, whose runtime property is a new
 * NoCodeGraphicDisplayProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;

/**
 * A graphic-display field of the no-code designer.
 */
public class NoCodeGraphicDisplayField extends Field<NoCodeGraphicDisplayProp> {
    @Override
    protected NoCodeGraphicDisplayProp createDynamicProperty() {
        return new NoCodeGraphicDisplayProp();
    }
}
