package kd.bos.nocode.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * Permission checks of the no-code platform for the current user.
 */
public class NoCodePermHelper {
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";

    private NoCodePermHelper() {
    }

    /** True when the current user may manage the no-code platform. */
    public static boolean checkUserPlatManageInNoCode() {
        return NoCodePermissionServiceHelper.isPlatformManager(RequestContext.get().getCurrUserId());
    }

    /** Throws unless the current user may manage the no-code platform. */
    public static void verifyPlatManage() {
        if (!checkUserPlatManageInNoCode()) {
            throw new RestApiException(ResManager.loadKDString("您没有平台管理权限", "NoCodePermHelper_0", BOS_NOCODE_SERVICE));
        }
    }
}
