package kd.bos.nocode.ext.constant;

/**
 * The format types of a no-code date field (its design's FormatType): a date, or a date and time.
 */
public enum DateFormatEnum {
    DATE("0", "yyyy-MM-dd"),
    DATETIME("1", "yyyy-MM-dd HH:mm:ss");

    private final String code;
    private final String pattern;

    DateFormatEnum(String code, String pattern) {
        this.code = code;
        this.pattern = pattern;
    }

    public String getCode() {
        return code;
    }

    /** The pattern values of this format are shown with. */
    public String getPattern() {
        return pattern;
    }
}
