package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.nocode.ext.property.NoCodeComboProp;

/**
 * A single-select field of the no-code designer.
 */
public class NoCodeComboField extends NoCodeSelectItemField<NoCodeComboProp> {
    @Override
    protected NoCodeComboProp createDynamicProperty() {
        return new NoCodeComboProp();
    }
}
