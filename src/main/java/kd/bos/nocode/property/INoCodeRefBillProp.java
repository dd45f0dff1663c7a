package kd.bos.nocode.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A no-code field referring to records of another form, one or many.
 */
public interface INoCodeRefBillProp {
    boolean isMultiSelect();

    /** The form whose records are referred to. */
    String getBillEntityId();

    /** The referred records of comma-joined keys, with the field loaded. */
    DynamicObject[] loadRefBillObjects(String pks, String field);
}
