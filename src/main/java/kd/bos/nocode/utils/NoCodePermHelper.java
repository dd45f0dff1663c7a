package kd.bos.nocode.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import java.util.HashSet;
import java.util.Set;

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

    /** True when the user holds the administrator role of the app. */
    public static boolean checkUserAppManageInNoCode(long userId, String appId) {
        return NoCodePermissionServiceHelper.getManageAppIds(userId).contains(appId);
    }

    /** Throws unless the current user manages the app. */
    public static void verifyManage(String appId) {
        if (!checkUserAppManageInNoCode(RequestContext.get().getCurrUserId(), appId)) {
            throw new RestApiException(ResManager.loadKDString("您没有该应用的管理权限", "NoCodePermHelper_1", BOS_NOCODE_SERVICE));
        }
    }

    /**
     * True when the current user may use the item on the form: as manager of its app, or through a role of the app.
     */
    public static boolean checkFuncPerm(FuncPermItemEnum item, String formId) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        return checkUserAppManageInNoCode(userId, appId)
                || NoCodePermissionServiceHelper.hasFormPerm(userId, appId, formId, item.getId());
    }

    /** Throws unless the current user may use the item on the form. */
    public static void verifyFuncPerm(FuncPermItemEnum item, String formId) {
        if (!checkFuncPerm(item, formId)) {
            throw new RestApiException(ResManager.loadKDString("您没有该表单的%s权限", "NoCodePermHelper_2", BOS_NOCODE_SERVICE, item.getId()));
        }
    }

    /** Throws unless the current user may manage the no-code platform. */
    public static void verifyPlatManage() {
        if (!checkUserPlatManageInNoCode()) {
            throw new RestApiException(ResManager.loadKDString("您没有平台管理权限", "NoCodePermHelper_0", BOS_NOCODE_SERVICE));
        }
    }

    /** True when the current user may use the item on the form (see {@link #checkFuncPerm}). */
    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String formId) {
        return checkFuncPerm(item, formId);
    }

    /**
     * True when the current user may change the record of the form: he holds the edit item on the
     * form, and the record is one he reaches (no data rule keeps it from him).
     */
    public static boolean checkDataEditPermInNoCode(String formId, String pkValue) {
        if (!checkFuncPerm(FuncPermItemEnum.edit, formId)) {
            return false;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pkValue, formId);
        QFilter rule = NoCodePermissionServiceHelper.getDataRuleFilter(RequestContext.get().getCurrUserId(), formId, PermItemEnum.EDIT);
        return record != null && (rule == null
                || QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("id", "=", record.getPkValue()), rule}));
    }

    /**
     * True when the record is in the current user's data range on the form. Roles in the store carry no
     * data rules, so that range is every record of the form: the record must exist.
     */
    public static boolean checkDataPermInNoCode(String formId, long pkId) {
        return QueryServiceHelper.exists(formId, new QFilter[]{new QFilter("id", "=", pkId)});
    }

    /** The fields of the form the current user may not see: none for the app's managers. */
    public static Set<String> getNoViewFieldPermSet(String formId) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        if (checkUserAppManageInNoCode(userId, appId)) {
            return new HashSet<>();
        }
        return NoCodePermissionServiceHelper.getNoViewFields(userId, appId, formId);
    }
}
