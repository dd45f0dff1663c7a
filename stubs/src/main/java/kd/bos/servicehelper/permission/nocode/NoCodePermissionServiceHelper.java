/* Stand-in for the hosting platform: the no-code permission service over the roles kept in the store. */
package kd.bos.servicehelper.permission.nocode;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.permission.nocode.model.PermResult;
import java.util.Map;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Roles (perm_nocoderole) belong to an app; a system role manages its app. Users hold roles
 * (perm_nocoderoleuser); a role grants permission items on forms (perm_nocoderoleperm).
 */
public final class NoCodePermissionServiceHelper {
    private NoCodePermissionServiceHelper() {
    }

    /** True when the user is one of the platform's managers (perm_nocodeplatadmin). */
    public static boolean isPlatformManager(long userId) {
        return QueryServiceHelper.exists("perm_nocodeplatadmin", new QFilter[]{new QFilter("user", "=", userId)});
    }

    private static Set<Object> roleIds(long userId) {
        return QueryServiceHelper.query("perm_nocoderoleuser", "role", new QFilter[]{new QFilter("user", "=", userId)})
                .stream().map(r -> r.get("role")).collect(Collectors.toSet());
    }

    /** The apps in which the user holds a role. */
    public static Set<String> getUsableAppIds(long userId) {
        return QueryServiceHelper.query("perm_nocoderole", "appid", new QFilter[]{new QFilter("id", "in", roleIds(userId))})
                .stream().map(r -> r.getString("appid")).collect(Collectors.toSet());
    }

    /** The apps whose system (administrator) role the user holds. */
    public static Set<String> getManageAppIds(long userId) {
        QFilter filter = new QFilter("id", "in", roleIds(userId)).and(new QFilter("issystem", "=", true));
        return QueryServiceHelper.query("perm_nocoderole", "appid", new QFilter[]{filter})
                .stream().map(r -> r.getString("appid")).collect(Collectors.toSet());
    }

    /** True when one of the user's roles in the app grants the permission item on the form. */
    public static boolean hasFormPerm(long userId, String appId, String entityNumber, String permItem) {
        Set<Object> roles = QueryServiceHelper.query("perm_nocoderole", "id",
                        new QFilter[]{new QFilter("id", "in", roleIds(userId)).and(new QFilter("appid", "=", appId))})
                .stream().map(r -> r.get("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("role", "in", roles).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("perm_nocoderoleperm", new QFilter[]{filter});
    }

    /**
     * The condition a user's data rules put on the records of a form for a permission item, or null
     * for none. The stand-in keeps no data rules, so every record the user reaches is allowed.
     */
    public static QFilter getDataRuleFilter(long userId, String entityNumber, PermItemEnum permItem) {
        return null;
    }

    /**
     * Withdraws the permission items granted on forms: form (entity number) -> roles, an empty set
     * meaning every role.
     */
    public static PermResult deleteAppliedPerm(Map<String, Set<Object>> perms) {
        PermResult result = new PermResult();
        for (Map.Entry<String, Set<Object>> entry : perms.entrySet()) {
            QFilter filter = new QFilter("entitynumber", "=", entry.getKey());
            if (!entry.getValue().isEmpty()) {
                filter = filter.and(new QFilter("role", "in", entry.getValue()));
            }
            DeleteServiceHelper.delete("perm_nocoderoleperm", new QFilter[]{filter});
        }
        return result;
    }

    /** The fields of the form that one of the user's roles in the app may not see (perm_nocodefieldperm, canview false). */
    public static Set<String> getNoViewFields(long userId, String appId, String entityNumber) {
        Set<Object> roles = QueryServiceHelper.query("perm_nocoderole", "id",
                        new QFilter[]{new QFilter("id", "in", roleIds(userId)).and(new QFilter("appid", "=", appId))})
                .stream().map(r -> r.get("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("role", "in", roles).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("canview", "=", false));
        return QueryServiceHelper.query("perm_nocodefieldperm", "field", new QFilter[]{filter})
                .stream().map(r -> r.getString("field")).collect(Collectors.toSet());
    }
}
