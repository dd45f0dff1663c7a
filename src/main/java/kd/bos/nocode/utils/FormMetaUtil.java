package kd.bos.nocode.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
