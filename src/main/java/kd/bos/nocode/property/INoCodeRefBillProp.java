package kd.bos.nocode.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A field of a no-code form that refers to records of another form.
 */
public interface INoCodeRefBillProp {

    /** The referred form. */
    String getBillEntityId();

    /** The field of the referred form its records are shown by. */
    String getMainDisplayProperty();

    /** The referred records with the given ids (comma separated), with the selected fields. */
    DynamicObject[] loadRefBillObjects(String ids, String select);

    /** True when the field holds several referred records. */
    boolean isMultiSelect();

    /** The key of the inner table (ref-bill table field) the reference belongs to, or blank. */
    String getRefTableKey();
}
