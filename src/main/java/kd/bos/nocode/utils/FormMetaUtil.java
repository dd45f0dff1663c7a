package kd.bos.nocode.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import java.util.Collection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Lookups on the forms (bos_formmeta) of no-code apps.
 */
public class FormMetaUtil {
    private static final String FORM_META = "bos_formmeta";
    private static final String BIZ_APP = "bos_devportal_bizapp";

    private FormMetaUtil() {
    }

    /** The app a form belongs to, or null for an unknown form. */
    public static String getAppIdByFormId(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne(FORM_META, "bizappid", new QFilter[]{new QFilter("id", "=", formId)});
        return form == null ? null : form.getString("bizappid");
    }

    /** A new id for an app, form or menu: digits only, so it fits URLs and table names and parses as a long. */
    public static String genIdUrlFriendly() {
        return String.valueOf(ID.genLongId());
    }

    /** The number of forms, templates left out, in the apps of the no-code cloud. */
    public static int getMenuCountInNoCodeCloud() {
        QFilter cloudFilter = new QFilter("bizcloud", "=", RestApiServiceLocalCache.getNoCodeCloudId());
        List<Object> appIds = QueryServiceHelper.query(BIZ_APP, "id", new QFilter[]{cloudFilter}).stream()
                .map(app -> app.get("id")).collect(Collectors.toList());
        QFilter formFilter = new QFilter("bizappid", "in", appIds).and(new QFilter("istemplate", "=", false));
        List<DynamicObject> forms = QueryServiceHelper.query(FORM_META, "id", new QFilter[]{formFilter});
        return forms.size();
    }

    /** The most forms the no-code cloud may hold. */
    private static final int FORM_LIMIT = 1000;

    /** The refusal of a new form when the no-code cloud holds as many forms as the licence allows, else null. */
    public static String checkMenuCount() {
        if (getMenuCountInNoCodeCloud() >= FORM_LIMIT) {
            return ResManager.loadKDString("表单数量已达上限%s，不能再新建表单", "FormMetaUtil_0",
                    "bos-nocode-service", FORM_LIMIT);
        }
        return null;
    }

    /** The id of the form with the number, or null. */
    public static String getFormIdByNumber(String number) {
        DynamicObject form = QueryServiceHelper.queryOne(FORM_META, "id", new QFilter[]{new QFilter("number", "=", number)});
        return form == null ? null : form.getString("id");
    }

    /** The number of the form, or null. */
    public static String getFormNumberById(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne(FORM_META, "number", new QFilter[]{new QFilter("id", "=", formId)});
        return form == null ? null : form.getString("number");
    }

    /** The ids of every designed form. */
    public static Collection<String> getAllFormIds() {
        return QueryServiceHelper.queryPrimaryKeys(FORM_META, null, null, -1).stream()
                .map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * The design of an app (bos_devportal_bizapp record) to save: its stored design if it has one, with its
     * menus and function packets, else a new one; it carries the record's values and has at least one
     * function packet, named after the app.
     */
    public static AppMetadata createNewAppMeta(DynamicObject app) {
        String id = app.getString("id");
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(id);
        if (meta == null) {
            meta = new AppMetadata();
            meta.setId(id);
        }
        meta.setNumber(app.getString("number"));
        meta.setName(LocaleString.fromMap((LocaleString) app.getLocaleString("name")));
        meta.setAppElement(AppElement.of(app));
        if (meta.getAppFunctionPackets().isEmpty()) {
            AppFunctionPacketElement packet = new AppFunctionPacketElement();
            packet.setId(genIdUrlFriendly());
            packet.setNumber(packet.getId());
            packet.setName(meta.getName());
            meta.getAppFunctionPackets().add(packet);
        }
        return meta;
    }

    /** The app of the form with that number, or null for an unknown form. */
    public static String getAppIdByFormNumber(String number) {
        DynamicObject form = QueryServiceHelper.queryOne(FORM_META, "bizappid", new QFilter[]{new QFilter("number", "=", number)});
        return form == null ? null : form.getString("bizappid");
    }
}
