package kd.bos.nocode.ext.metadata.form.control;

/**
 * The layout control of a no-code text field.
 */
public class NoCodeTextFieldAp extends NoCodeFieldAp {
}
