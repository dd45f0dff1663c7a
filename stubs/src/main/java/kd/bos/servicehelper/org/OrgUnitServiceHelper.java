/* Stand-in for the hosting platform: the org tree (bos_adminorg) in the store. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Each org's parent org id (0 for a root) in the view; the store keeps one view. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (Long id : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_adminorg");
            if (org != null) {
                DynamicObject parent = org.getDynamicObject("parent");
                parents.put(id, parent == null ? 0L : (Long) parent.getPkValue());
            }
        }
        return parents;
    }

    /** The named properties of the org; an empty map for an unknown org. */
    public static Map<String, Object> getOrgProperty(Long orgId, List<String> properties) {
        Map<String, Object> values = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_adminorg");
        if (org != null) {
            properties.forEach(p -> values.put(p, org.get(p)));
        }
        return values;
    }
}
