package kd.bos.nocode.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Templates (bos_nocode_templateconfig): an app template names its app (appid), a form template
 * its source form (formid). A template app is read-only.
 */
public final class NoCodeTemplateUtil {
    private static final String TEMPLATE_CONFIG = "bos_nocode_templateconfig";

    private NoCodeTemplateUtil() {
    }

    /** The ids of the template apps, as a new set the caller may change. */
    public static Set<String> queryTemplateAppIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE_CONFIG, "appid", null)) {
            if (StringUtils.isNotBlank(row.getString("appid"))) {
                ids.add(row.getString("appid"));
            }
        }
        return ids;
    }

    /** Refuses a change in a template app: the app of the request's form, else the app the URL names. */
    public static void templateCheck(RestApiParam<?> param) {
        String appId = FormMetaUtil.getAppIdByFormId(param.getFormId());
        if (appId == null) {
            appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
        }
        if (appId != null && queryTemplateAppIds().contains(appId)) {
            throw new RestApiException(ResManager.loadKDString("模板应用不允许修改", "NoCodeTemplateUtil_0", "bos-nocode-service"));
        }
    }

    /** Counts one more use of the template. */
    public static void addUseTimes(String templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_CONFIG);
        if (template != null) {
            template.set("usetimes", template.getInt("usetimes") + 1);
            SaveServiceHelper.save(new DynamicObject[]{template});
        }
    }

    /** Saves a new template from its config: appid, sourceId, name, desc, icon, image, copyData. */
    public static void saveAppTemplate(Map<String, Object> config) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_CONFIG);
        template.set("appid", config.get("appid"));
        template.set("sourceid", config.get("sourceId"));
        template.set("name", config.get("name"));
        template.set("description", config.get("desc"));
        template.set("icon", config.get("icon"));
        template.set("image", config.get("image"));
        template.set("copydata", Boolean.TRUE.equals(config.get("copyData")));
        SaveServiceHelper.save(new DynamicObject[]{template});
    }
}
