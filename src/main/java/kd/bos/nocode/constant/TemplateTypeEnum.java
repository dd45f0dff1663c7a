package kd.bos.nocode.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of templates (bos_nocode_templateconfig.type): of one form or of a whole app.
 */
public enum TemplateTypeEnum {
    FORM("1"),
    APP("2");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static Optional<TemplateTypeEnum> getByCode(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst();
    }
}
