package kd.bos.nocode.ext.constant;

/**
 * Comparisons that filter converters build from others, by the kind of field they apply to.
 */
public enum CompareTypeEnum {
    /** A date before the value. */
    DATE_LT,
    /** A date after the value. */
    DATE_BT
}
