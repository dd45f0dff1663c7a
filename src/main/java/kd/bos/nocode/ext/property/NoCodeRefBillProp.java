package kd.bos.nocode.ext.property;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A reference to a record of another form.
 */
public class NoCodeRefBillProp extends BasedataProp implements NoCodeProp, INoCodeRefBillProp {

    /** The form whose records are referred to. */
    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public DynamicObject[] loadRefBillObjects(String pks, String field) {
        return loadRecords(getBillEntityId(), pks, field);
    }

    /** The records of the form with the comma-joined keys, in the keys' order, with the field loaded. */
    static DynamicObject[] loadRecords(String formId, String pks, String field) {
        String number = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        java.util.List<Long> ids = Arrays.stream(pks.split(",")).map(String::trim).filter(s -> s.matches("\\d+"))
                .map(Long::valueOf).collect(Collectors.toList());
        DynamicObject[] rows = BusinessDataServiceHelper.load(number, field, new QFilter[]{new QFilter("id", "in", ids)});
        Arrays.sort(rows, java.util.Comparator.comparingInt(r -> ids.indexOf(((Number) r.getPkValue()).longValue())));
        return rows;
    }
}
