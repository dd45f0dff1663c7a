/* Stand-in for the hosting platform: the no-code permission service over the roles kept in the store. */
package kd.bos.servicehelper.permission.nocode;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class NoCodePermissionServiceHelper {
    private NoCodePermissionServiceHelper() {
    }

    /** True when the user is one of the platform's managers (perm_nocodeplatadmin). */
    public static boolean isPlatformManager(long userId) {
        return QueryServiceHelper.exists("perm_nocodeplatadmin", new QFilter[]{new QFilter("user", "=", userId)});
    }
}
