package kd.bos.nocode.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The rules of no-code forms (bos_nocode_rule).
 */
public final class RuleServiceHelper {
    private static final String RULE = "bos_nocode_rule";
    /** The fields a copy of a rule carries over, with its key. */
    public static final String RULE_FIELDS = "id,name,formid,expression,trueaction,ruletype,depfldkeys,affectfldkeys,valuetype";

    private RuleServiceHelper() {
    }

    /** Deletes every rule of the forms. */
    public static void delRules(String[] formIds) {
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("formid", "in", java.util.Arrays.asList(formIds))});
    }

    /**
     * Copies the rules of forms to their copies (old form id to new form id); the form ids a rule's
     * expression or action names are replaced by the copies' ids.
     */
    public static void cloneRules(Map<String, String> formIdMap) {
        if (formIdMap.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, RULE_FIELDS, new QFilter[]{new QFilter("formid", "in", formIdMap.keySet())})) {
            DynamicObject copy = (DynamicObject) OrmUtils.clone(rule, false, true);
            copy.set("formid", formIdMap.get(rule.getString("formid")));
            for (String field : new String[]{"expression", "trueaction"}) {
                String text = copy.getString(field);
                for (Map.Entry<String, String> e : formIdMap.entrySet()) {
                    text = text == null ? null : text.replace(e.getKey(), e.getValue());
                }
                copy.set(field, text);
            }
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }
}
