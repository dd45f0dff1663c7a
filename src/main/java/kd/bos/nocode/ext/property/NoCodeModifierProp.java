package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ModifierProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * The user who last changed a no-code record.
 */
@PropInfo(name = "修改人")
public class NoCodeModifierProp extends ModifierProp implements NoCodeProp {
    public NoCodeModifierProp() {
        setBaseEntityId("bos_user");
    }
}
