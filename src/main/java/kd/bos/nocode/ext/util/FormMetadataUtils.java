package kd.bos.nocode.ext.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Changes to the stored design of no-code forms.
 */
public class FormMetadataUtils {
    private FormMetadataUtils() {
    }

    /**
     * Deletes a form of an app: its records, runtime type, designs, runtime row, its link to the app's
     * function packet and the app's menus that open it. Returns the error, or "" when it is deleted.
     */
    public static String deleteForm(String formId, String appId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
        if (form == null) {
            return String.format("表单 %s 不存在", formId);
        }
        try {
            String number = form.getString("number");
            if (EntityMetadataCache.exists(number)) {
                DeleteServiceHelper.delete(number, new QFilter[0]);
                EntityMetadataCache.remove(number);
            }
            QFilter byId = new QFilter("id", "=", formId);
            DeleteServiceHelper.delete("bos_entitymeta", new QFilter[]{byId});
            DeleteServiceHelper.delete("bos_formmeta", new QFilter[]{byId});
            DB.execute(DBRoute.meta, "DELETE FROM T_META_ENTITY WHERE fnumber = ?", new Object[]{number});
            DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId)});
            AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
            if (app != null && app.getAppMenus().removeIf(m -> formId.equals(m.getFormId()))) {
                AppMetaServiceHelper.save(app);
            }
            return "";
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }
}
