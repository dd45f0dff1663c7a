package kd.bos.nocode.mservice;

import kd.bos.nocode.constant.TemplateTypeEnum;

/**
 * The rules of no-code forms (bos_nocode_rule).
 */
public interface NoCodeRuleService {
    /** Gives the target form a copy of every rule of the source form. */
    void copyRules(String sourceFormId, String targetFormId);

    /** As {@link #copyRules(String, String)}, for a form made from a template of the given type. */
    void copyRules(String sourceFormId, String targetFormId, TemplateTypeEnum templateType);
}
