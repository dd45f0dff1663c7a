package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Grants and withdraws the use of a form in another app. A grant is a row of the permission service's
 * applied permissions (perm_nocodeappliedperm: formid, appid), which the permission service reads back
 * as the forms each app was granted.
 */
public final class FormPublishHelper {
    private static final String APPLIED = "perm_nocodeappliedperm";

    private FormPublishHelper() {
    }

    private static QFilter[] grant(String formId, String appId) {
        return new QFilter[]{new QFilter("formid", "=", formId), new QFilter("appid", "=", appId)};
    }

    /** Lets the app use the form; a granted form stays granted once. */
    public static void publish(String formId, String appId) {
        if (!QueryServiceHelper.exists(APPLIED, grant(formId, appId))) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(APPLIED);
            row.set("formid", formId);
            row.set("appid", appId);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Withdraws the app's use of the form. */
    public static void revoke(String formId, String appId) {
        DeleteServiceHelper.delete(APPLIED, grant(formId, appId));
    }
}
