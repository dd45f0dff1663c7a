package kd.bos.nocode.ext.constant;

/**
 * The format types of no-code date fields: a date, or a date and time.
 */
public enum DateFormatEnum {
    DATE("0"), DATETIME("1");

    private final String code;

    DateFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
