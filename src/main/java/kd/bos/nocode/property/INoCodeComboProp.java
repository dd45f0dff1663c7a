package kd.bos.nocode.property;

/**
 * Marks the combo properties of the no-code field types, single or multiple.
 */
public interface INoCodeComboProp {
}
