package kd.bos.nocode.ext.property;

import kd.bos.entity.property.CreaterProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * The user who created a no-code record.
 */
@PropInfo(name = "创建人")
public class NoCodeCreatorProp extends CreaterProp implements NoCodeProp {
    public NoCodeCreatorProp() {
        setBaseEntityId("bos_user");
    }
}
