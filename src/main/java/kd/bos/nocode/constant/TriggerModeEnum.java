/*
 * Lists what starts a process, a form's record or a schedule, each pairing a stored code with a
 * display name.
 */
package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * What starts a process: a form's record, or a time.
 */
public enum TriggerModeEnum {
    BILL("BILL", "表单触发"), TIME("TIME", "定时触发");

    private final String code;
    private final String name;

    TriggerModeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The resource key is TriggerModeEnum_ plus the code, e.g. TriggerModeEnum_BILL.
     */
    public String getName() {
        return ResManager.loadKDString(name, "TriggerModeEnum_" + code, "bos-nocode-service");
    }
}
