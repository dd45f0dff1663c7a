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
}
