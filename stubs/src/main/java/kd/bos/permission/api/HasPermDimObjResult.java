/* Stand-in for the hosting platform: the dimension objects (orgs) on which a user holds a permission item. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {
    private final boolean allDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    /** True when the permission holds on every org. */
    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    /** The orgs on which it holds, when not on all. */
    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
