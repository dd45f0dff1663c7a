package kd.bos.nocode.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The rules of no-code forms (bos_nocode_rule).
 */
public final class RuleServiceHelper {
    private RuleServiceHelper() {
    }

    /** Deletes every rule of the forms. */
    public static void delRules(String[] formIds) {
        DeleteServiceHelper.delete("bos_nocode_rule", new QFilter[]{new QFilter("formid", "in", java.util.Arrays.asList(formIds))});
    }
}
