package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ModifierProp;

/**
 * The user who last changed a no-code record.
 */
public class NoCodeModifierProp extends ModifierProp implements NoCodeProp {
    public NoCodeModifierProp() {
        setBaseEntityId("bos_user");
    }
}
