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
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;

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
     * True when the record is in the current user's data range on the form: the record must exist and
     * meet his view data rule, when he has one.
     */
    public static boolean checkDataPermInNoCode(String formId, long pkId) {
        return QueryServiceHelper.exists(formId, combinePermFilter(null, formId, new QFilter[]{new QFilter("id", "=", pkId)}));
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

    /** True when the current user may create apps: the platform's managers may. */
    public static boolean checkUserAppCreateInNoCode() {
        return checkUserPlatManageInNoCode();
    }

    /** Throws unless the current user may use the app (holds one of its roles). */
    public static void verifyUsePerm(String appId) {
        if (!NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId()).contains(appId)) {
            throw new RestApiException(ResManager.loadKDString("您没有该应用的使用权限", "NoCodePermHelper_3", BOS_NOCODE_SERVICE));
        }
    }

    /** The administrator (system) role of the app, or null. */
    private static RolePerm getAdminRole(String appId) {
        return NoCodePermissionServiceHelper.getRoleByAppId(appId).stream().filter(Role::isSystem).findFirst()
                .map(r -> NoCodePermissionServiceHelper.getRolePerm(r.getId())).orElse(null);
    }

    private static void saveRole(RolePerm role) {
        NoCodePermissionServiceHelper.saveRolePerm(role);
        if (!role.getErrors().isEmpty()) {
            throw new RestApiException(String.join(",", role.getErrors()));
        }
    }

    /**
     * Gives the app its administrator role, held by the current user. An app that has one keeps it, and
     * the current user is added to it, so running this again changes nothing.
     */
    public static void genAdminRole(String appId) {
        RolePerm role = getAdminRole(appId);
        if (role == null) {
            role = new RolePerm();
            role.setAppId(appId);
            role.setSystem(true);
            role.setName(ResManager.loadKDString("管理员", "NoCodePermHelper_4", BOS_NOCODE_SERVICE));
            role.setAppManageType(AppManageTypeEnum.ALL);
            role.setAppUseType(AppUseTypeEnum.ALL);
        }
        role.getAssignUserIds().add(RequestContext.get().getCurrUserId());
        saveRole(role);
    }

    /** Moves the app's administrator role from the old user to the new one, who must exist. */
    public static void changeAdminRole(String appId, Long newUserId, Long oldUserId) {
        if (!QueryServiceHelper.exists("bos_user", newUserId)) {
            throw new RestApiException(ResManager.loadKDString("用户不存在：%s", "NoCodePermHelper_5", BOS_NOCODE_SERVICE, newUserId));
        }
        RolePerm role = getAdminRole(appId);
        if (role == null) {
            throw new RestApiException(ResManager.loadKDString("应用没有管理员角色", "NoCodePermHelper_6", BOS_NOCODE_SERVICE));
        }
        role.getAssignUserIds().remove(oldUserId);
        role.getAssignUserIds().add(newUserId);
        saveRole(role);
    }

    /** Deletes every role of the app. */
    public static void delAppRoles(String appId) {
        NoCodePermissionServiceHelper.getRoleByAppId(appId).forEach(r -> NoCodePermissionServiceHelper.deleteRole(r.getId()));
    }

    /**
     * True when the list is opened through a valid share, which skips the form permission check: a share
     * kept in bos_nocode_share (made by ShareServiceSaveImpl) with that id, of the form when one is named
     * (a form belongs to one app, so the app is not compared).
     */
    public static boolean isShare(String appId, String formId, String shareId) {
        if (shareId == null || shareId.isEmpty()) {
            return false;
        }
        DynamicObject share = QueryServiceHelper.queryOne("bos_nocode_share", "formid", new QFilter[]{new QFilter("id", "=", shareId)});
        return share != null && (formId == null || formId.equals(share.getString("formid")));
    }

    /** Throws unless the current user may use the item on the form; a form of a template app may be looked at by anyone. */
    public static void verifyFuncPermPassTemp(FuncPermItemEnum item, String appNumber, String formId) {
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        if (!(item == FuncPermItemEnum.view && appId != null && kd.bos.nocode.util.NoCodeTemplateUtil.queryTemplateAppIds().contains(appId))) {
            verifyFuncPerm(item, formId);
        }
    }

    /** The filters with the current user's view data rule on the form added (when he has one). */
    public static QFilter[] combinePermFilter(String appId, String formId, QFilter[] filters) {
        QFilter rule = NoCodePermissionServiceHelper.getDataRuleFilter(RequestContext.get().getCurrUserId(), formId, PermItemEnum.VIEW);
        java.util.List<QFilter> all = new java.util.ArrayList<>(filters == null ? java.util.List.of() : java.util.Arrays.asList(filters));
        if (rule != null) {
            all.add(rule);
        }
        return all.toArray(new QFilter[0]);
    }

    /** The name a role is shown with: its name, blank for a role without one. */
    public static String getRoleName(String name) {
        return name == null ? "" : name.trim();
    }

    /** As {@link #checkDataEditPermInNoCode(String, String)}, for a key of any type. */
    public static boolean checkDataEditPermInNoCode(String formId, Object pkValue) {
        return checkDataEditPermInNoCode(formId, String.valueOf(pkValue));
    }

    /** As {@link #checkDataPermInNoCode(String, long)} for a key given as text; false for one that is no key. */
    public static boolean checkDataPermInNoCode(String formId, String pkId) {
        return pkId != null && pkId.trim().matches("\\d+") && checkDataPermInNoCode(formId, Long.parseLong(pkId.trim()));
    }
}
