package kd.bos.nocode.servicehelper;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Associations between forms (bos_nocode_association): a reference field of one form and the
 * reference field of the other form that points back, kept in step with each other.
 */
public final class AssociationServiceHelper {
    private static final String ENTITY = "bos_nocode_association";

    private AssociationServiceHelper() {
    }

    /**
     * Whether the field of the form takes part in an association; if so, with the field of the other
     * form that points back.
     */
    public static Tuple<Boolean, String> existAssociation(String formId, String field) {
        String[][] sides = {{"first", "second"}, {"second", "first"}};
        for (String[] side : sides) {
            QFilter filter = new QFilter(side[0] + "_formid", "=", formId).and(new QFilter(side[0] + "_form_ref_fieldkey", "=", field));
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY, side[1] + "_form_ref_fieldkey", new QFilter[]{filter});
            if (row != null) {
                return new Tuple<>(true, row.getString(side[1] + "_form_ref_fieldkey"));
            }
        }
        return new Tuple<>(false, null);
    }
}
