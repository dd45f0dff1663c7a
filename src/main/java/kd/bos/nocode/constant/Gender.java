package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The genders of users (bos_user.gender): the stored code and the name forms show.
 */
public enum Gender {
    MALE("1", "男"), FEMALE("2", "女"), UNKNOWN("0", "未知");

    private final String code;
    private final String name;

    Gender(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The gender of the code; UNKNOWN for any other. */
    public static Gender find(String code) {
        for (Gender g : values()) {
            if (g.code.equals(code)) {
                return g;
            }
        }
        return UNKNOWN;
    }

    /** The name forms show for the gender. */
    public String getEncodeName() {
        return ResManager.loadKDString(name, "Gender_" + code, "bos-nocode-service");
    }
}
