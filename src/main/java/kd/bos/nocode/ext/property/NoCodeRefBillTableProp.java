package kd.bos.nocode.ext.property;

import kd.bos.entity.property.FieldProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A table showing the records of another form that refer to this record; it stores nothing itself.
 */
@PropInfo(name = "关联表格")
public class NoCodeRefBillTableProp extends FieldProp implements NoCodeProp {
    public NoCodeRefBillTableProp() {
        setDbIgnore(true);
    }
}
