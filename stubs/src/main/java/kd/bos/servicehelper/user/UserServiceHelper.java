/* Stand-in for the hosting platform: lookups on users (bos_user). */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The id of the user's org, 0 when he has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject org = user == null ? null : user.getDynamicObject("org");
        return org == null ? 0L : (Long) org.getPkValue();
    }
}
