package kd.bos.nocode.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App templates: a template app is one that a template (bos_nocode_templateconfig) was saved from;
 * its forms and their records are not changed.
 */
public final class NoCodeTemplateUtil {

    private NoCodeTemplateUtil() {
    }

    /**
     * Refuses a change to a form of a template app: the app is the form's (its bos_formmeta row), else
     * the one the URL names by number.
     */
    public static void templateCheck(RestApiParam<?> param) {
        String appId = FormMetaUtil.getAppIdByFormId(param.getFormId());
        if (appId == null) {
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", param.getAppNumber())});
            appId = app == null ? null : app.getString("id");
        }
        if (appId != null && QueryServiceHelper.exists("bos_nocode_templateconfig", new QFilter[]{new QFilter("appid", "=", appId)})) {
            throw new RestApiException(ResManager.loadKDString("模板应用不允许修改", "NoCodeTemplateUtil_0", "bos-nocode-service"));
        }
    }
}
