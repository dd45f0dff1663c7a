package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.FieldAp;

/**
 * The layout control of a no-code field.
 */
public class NoCodeFieldAp extends FieldAp {
}
