package kd.bos.nocode.func;

/**
 * The aggregate functions of no-code formulas; disp shows a value as text. Codes are plain words
 * (they go into regular expressions).
 */
public enum AggregateFuncEnum {
    disp("disp"), sum("sum"), count("count"), max("max"), min("min");

    private final String code;

    AggregateFuncEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
