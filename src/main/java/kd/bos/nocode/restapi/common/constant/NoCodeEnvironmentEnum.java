package kd.bos.nocode.restapi.common.constant;

/**
 * Where a list setting applies: the designer (shared by every user) or the runtime (per user).
 * The code is the value of the "env" query key.
 */
public enum NoCodeEnvironmentEnum {
    DESIGN("design"),
    RUNTIME("runtime");

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
