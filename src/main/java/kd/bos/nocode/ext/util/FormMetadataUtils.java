package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Changes to the stored designs of no-code forms: delete, rename, their menus, their reference tables.
 */
public final class FormMetadataUtils {
    private static final String FORM_META = "bos_formmeta";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";

    private FormMetadataUtils() {
    }

    /**
     * Deletes a form of an app (given by id or number): its menus, its place in the app's function
     * packet, its design, runtime metadata and runtime type. Returns the error, or null.
     */
    public static String deleteForm(String formId, String app) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, FORM_META);
        if (form == null) {
            return ResManager.loadKDString("表单%s不存在", "FormMetadataUtils_0", BOS_NOCODE_SERVICE, formId);
        }
        String appId = form.getString("bizappid");
        DynamicObject appRow = appId == null ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app != null && !app.equals(appId) && (appRow == null || !app.equals(appRow.getString("number")))) {
            return ResManager.loadKDString("表单%s不属于应用%s", "FormMetadataUtils_1", BOS_NOCODE_SERVICE, formId, app);
        }
        AppMetadata appMetadata = appId == null ? null : AppMetaServiceHelper.loadAppMetadataById(appId);
        if (appMetadata != null && deleteMenu(appMetadata, formId)) {
            Map<String, Object> saved = AppMetaServiceHelper.save(appMetadata);
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                return (String) saved.get("message");
            }
        }
        DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId)});
        MetadataDao.delete(formId);
        return null;
    }

    /** Removes the menus that open the form from the app's design (not saved here); true when there were any. */
    public static boolean deleteMenu(AppMetadata appMetadata, String formId) {
        return appMetadata.getAppMenus().removeIf(m -> formId.equals(m.getFormId()));
    }

    public static boolean existByFormNumber(String number) {
        return QueryServiceHelper.exists(FORM_META, new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Renames a form: its design, its layout's root control and its main entity. */
    public static void setFormName(String formId, LocaleString name, String menuType) {
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (form == null) {
            return;
        }
        form.setName(name);
        if (!form.getItems().isEmpty()) {
            form.getItems().get(0).setName(name);
        }
        if (form.getEntityMetadata() != null && !form.getEntityMetadata().getItems().isEmpty()) {
            form.getEntityMetadata().getRootEntity().setName(name);
        }
        MetadataDao.save(form);
    }

    /**
     * The table metas of a design: for each reference table (NoCodeRefBillTable) its key, name, source
     * ("1" a table inside the form, "2" another form), the referenced form and that form's fields
     * [{id, name}] (none when the form does not exist).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTableMetas(Map<String, Object> content) {
        List<Map<String, Object>> metas = new ArrayList<>();
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        if (entityMeta == null) {
            return metas;
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
            if (!"NoCodeRefBillTable".equals(item.get("_Type_"))) {
                continue;
            }
            String refFormId = StringUtils.isBlank(item.get("BillEntityIdEx")) ? null : item.get("BillEntityIdEx").toString();
            List<Map<String, Object>> fields = new ArrayList<>();
            if (refFormId != null && NcEntityTypeUtil.isFormExist(refFormId)) {
                new FieldTreeBuilder(refFormId).build().forEach(c -> {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("id", c.getId());
                    field.put("name", c.getCaption());
                    fields.add(field);
                });
            }
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("key", item.get("Key"));
            meta.put("name", item.get("Name"));
            meta.put("sourceForm", item.get("SourceForm"));
            meta.put("formId", refFormId);
            meta.put("fields", fields);
            metas.add(meta);
        }
        return metas;
    }

    /** True when the form a reference field refers to no longer exists (deleted or soft-deleted). */
    public static boolean isRefBillDeleted(kd.bos.nocode.property.INoCodeRefBillProp prop) {
        return !NcEntityTypeUtil.isFormExist(prop.getBillEntityId());
    }
}
