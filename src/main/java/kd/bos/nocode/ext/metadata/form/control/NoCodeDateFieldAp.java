package kd.bos.nocode.ext.metadata.form.control;

/**
 * The layout control of a no-code date field.
 */
public class NoCodeDateFieldAp extends NoCodeFieldAp {
}
