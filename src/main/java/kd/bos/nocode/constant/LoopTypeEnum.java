/*
 * Lists the repeat periods of a time-triggered process, each pairing a stored code with a display
 * name.
 */
package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * How often a time-triggered process starts.
 */
public enum LoopTypeEnum {
    DAY("DAY", "每天"), WEEK("WEEK", "每周"), MONTH("MONTH", "每月"), YEAR("YEAR", "每年");

    private final String code;
    private final String name;

    LoopTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key is LoopTypeEnum_ plus the code, e.g. LoopTypeEnum_WEEK.
        return ResManager.loadKDString(name, "LoopTypeEnum_" + code, "bos-nocode-service");
    }
}
