package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies the rules (bos_nocode_rule rows) of one form to another; the form id inside a rule's
 * texts is the source's and becomes the target's.
 */
public class NoCodeRuleServiceImpl implements NoCodeRuleService {
    private static final String RULE = "bos_nocode_rule";

    @Override
    public void copyRules(String sourceFormId, String targetFormId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE, RuleServiceHelper.RULE_FIELDS, new QFilter[]{new QFilter("formid", "=", sourceFormId)});
        List<DynamicObject> copies = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(RULE);
            for (IDataEntityProperty prop : rule.getDataEntityType().getProperties()) {
                Object value = rule.get(prop);
                if (prop != rule.getDataEntityType().getPrimaryKey() && value != null) {
                    copy.set(prop, value instanceof String ? ((String) value).replace(sourceFormId, targetFormId) : value);
                }
            }
            copy.set("creater", RequestContext.get().getCurrUserId());
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /** A template's rules are copied as a form's: the template type changes nothing in them. */
    @Override
    public void copyRules(String sourceFormId, String targetFormId, TemplateTypeEnum templateType) {
        copyRules(sourceFormId, targetFormId);
    }
}
