/* Stand-in for the hosting platform: the users (bos_user) in the store. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The current user with the given fields (comma separated). */
    public static DynamicObject getCurrentUser(String fields) {
        return QueryServiceHelper.queryOne("bos_user", fields, new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
    }

    /** The avatar path of each of the users that has one (bos_user.avatar). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean original) {
        Map<Long, String> paths = new HashMap<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,avatar", new QFilter[]{new QFilter("id", "in", userIds)})) {
            String avatar = user.getString("avatar");
            if (avatar != null && !avatar.isEmpty()) {
                paths.put(user.getLong("id"), avatar);
            }
        }
        return paths;
    }

    /** The user's id, number and name; an empty map for an unknown user. */
    public static Map<String, Object> getUserInfoByID(Long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            info.put("id", user.getPkValue());
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
        }
        return info;
    }

    /** The id of the user's org, 0 when he has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject org = user == null ? null : user.getDynamicObject("org");
        return org == null ? 0L : (Long) org.getPkValue();
    }
}
