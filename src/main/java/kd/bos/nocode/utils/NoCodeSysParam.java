package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The no-code platform's own settings, one row per setting (bos_nocode_sysparam: number, value).
 */
final class NoCodeSysParam {
    private static final String PARAM = "bos_nocode_sysparam";

    private NoCodeSysParam() {
    }

    private static DynamicObject row(String number) {
        return BusinessDataServiceHelper.loadSingle(PARAM, "number,value", new QFilter[]{new QFilter("number", "=", number)});
    }

    /** The setting's value, or null when it was never set. */
    static String get(String number) {
        DynamicObject row = row(number);
        return row == null ? null : row.getString("value");
    }

    static void set(String number, String value) {
        DynamicObject row = row(number);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(PARAM);
            row.set("number", number);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
