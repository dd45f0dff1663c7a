package kd.bos.nocode.ext.property;

import kd.bos.entity.property.CreaterProp;

/**
 * The user who created a no-code record.
 */
public class NoCodeCreatorProp extends CreaterProp implements NoCodeProp {
    public NoCodeCreatorProp() {
        setBaseEntityId("bos_user");
    }
}
