package kd.bos.nocode.util;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * App templates (bos_nocode_templateconfig): a template is a hidden copy of an app (appid) made from a
 * source app, with the name, description, icon and image it is offered under and how often it was used.
 */
public class NoCodeTemplateUtil {
    private static final String TEMPLATE = "bos_nocode_templateconfig";

    private NoCodeTemplateUtil() {
    }

    /** The ids of the template apps; a new set the caller may change. */
    public static Set<String> queryTemplateAppIds() {
        return QueryServiceHelper.query(TEMPLATE, "appid", null).stream()
                .map(r -> r.getString("appid")).collect(Collectors.toSet());
    }

    /** Counts one more app made from the template. */
    public static void addUseTimes(String templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE);
        if (template != null) {
            template.set("usetimes", template.getInt("usetimes") + 1);
            SaveServiceHelper.save(new DynamicObject[]{template});
        }
    }

    /** Saves a new template from its config: appid, sourceId, name, desc, icon, image, copyData. */
    public static void saveAppTemplate(Map<String, Object> config) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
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
