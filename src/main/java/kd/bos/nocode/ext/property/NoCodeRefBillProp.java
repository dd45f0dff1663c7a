package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * A no-code field that refers to a record of another form; its value is that record's key.
 */
public class NoCodeRefBillProp extends DynamicComplexProperty implements NoCodeProp {
}
