package kd.bos.nocode.metadata;

/**
 * A field whose dates are shown in a chosen format.
 */
public interface IDateFormatSupport {
    /** The format type of the field (see DateTimeUtils.getFormatString). */
    String getFormatType();
}
