package kd.bos.nocode.ext.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Marks the properties of the no-code field types.
 */
public interface NoCodeProp {

    /** The attachment rows in upload order (their "seq"; rows without one keep their place). */
    static List<DynamicObject> sortAttachment(DynamicObjectCollection rows) {
        List<DynamicObject> ret = new ArrayList<>(rows);
        ret.sort(Comparator.comparingInt(r -> r.containsProperty("seq") ? r.getInt("seq") : 0));
        return ret;
    }

    /**
     * A field's value of a record as the target field takes it: a text field gets the display text
     * (a referenced record's name, a date as date-time text, a number without trailing zeros), a
     * reference gets the key, other fields the value itself.
     */
    static Object getDisplayValue(DynamicObject obj, String field, IDataEntityProperty targetProp) {
        Object value = obj.get(field);
        if (targetProp instanceof BasedataProp || targetProp instanceof NoCodeMulRefBillProp) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (!(targetProp instanceof TextProp)) {
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? String.valueOf(ref.get("name")) : String.valueOf(ref.getPkValue());
        }
        if (value instanceof Date) {
            return DateTimeUtils.formatDateTime((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
