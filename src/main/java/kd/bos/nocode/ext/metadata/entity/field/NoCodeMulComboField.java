package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.nocode.ext.property.NoCodeMulComboProp;

/**
 * A multi-select field of the no-code designer.
 */
public class NoCodeMulComboField extends NoCodeSelectItemField<NoCodeMulComboProp> {
    @Override
    protected NoCodeMulComboProp createDynamicProperty() {
        return new NoCodeMulComboProp();
    }
}
