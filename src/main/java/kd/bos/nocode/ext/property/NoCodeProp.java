package kd.bos.nocode.ext.property;

/**
 * Marks the properties of the no-code field types.
 */
public interface NoCodeProp {
}
