/* Stand-in for the hosting platform: the users (bos_user) in the store. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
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
}
