package kd.bos.nocode.metadata;

/**
 * A number property that shows its values as text.
 */
public interface IDecimalFormatSupport {
    Object getFormattedValue(Object value);
}
