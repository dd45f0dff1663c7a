/* Stand-in for the hosting platform: the permission service over the users and roles in the store. */
package kd.bos.permission.service;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * Orgs are the only dimension: a platform manager holds every permission on all orgs; any other user
 * holds them on his own org (bos_user.org), the roles deciding elsewhere whether he holds them at all.
 */
public class PermissionServiceImpl implements PermissionService {
    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNumber, String permItemId) {
        if (NoCodePermissionServiceHelper.isPlatformManager(userId)) {
            return new HasPermDimObjResult(true, Collections.emptyList());
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        long org = user == null ? 0L : user.getLong("org_id");
        return new HasPermDimObjResult(false, org == 0L ? Collections.emptyList() : Collections.singletonList(org));
    }
}
