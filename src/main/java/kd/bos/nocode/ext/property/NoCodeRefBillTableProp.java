package kd.bos.nocode.ext.property;

import kd.bos.entity.property.FieldProp;

/**
 * A table showing the records of another form that refer to this record; it stores nothing itself.
 */
public class NoCodeRefBillTableProp extends FieldProp implements NoCodeProp {
    public NoCodeRefBillTableProp() {
        setDbIgnore(true);
    }
}
