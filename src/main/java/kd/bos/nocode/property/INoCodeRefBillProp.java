package kd.bos.nocode.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A field that refers to records of another form (or to users, bos_user, or departments,
 * bos_adminorg); the property carries the referenced form's id.
 */
public interface INoCodeRefBillProp {

    /** The id of the referenced form (bos_user, bos_adminorg for the platform's own). */
    String getBillEntityId();

    /** The number of the entity that holds the referenced records. */
    default String getBillEntityNumber() {
        return NcEntityTypeUtil.getRealBillEntityNumber(getBillEntityId());
    }

    /** The field the referenced records are shown by: their name, else their first text field. */
    default String getMainDisplayProperty() {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillEntityNumber());
        if (type.getProperties().containsKey("name")) {
            return "name";
        }
        return type.getProperties().stream().filter(p -> p instanceof kd.bos.entity.property.TextProp)
                .map(kd.bos.dataentity.metadata.IDataEntityProperty::getName).findFirst().orElse(null);
    }

    /** True when the field may hold several records. */
    default boolean isMultiSelect() {
        return false;
    }

    /** The referenced records whose ids the comma-separated text lists, in that order, with the fields of selectFields. */
    default DynamicObject[] loadRefBillObjects(String pks, String selectFields) {
        Object[] ids = Arrays.stream(pks == null ? new String[0] : pks.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray();
        DynamicObject[] rows = BusinessDataServiceHelper.load(getBillEntityNumber(), selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(ids).flatMap(id -> Arrays.stream(rows).filter(r -> String.valueOf(r.getPkValue()).equals(id)))
                .toArray(DynamicObject[]::new);
    }

    /** The key of the inner table (ref-bill table field) the reference belongs to, or blank. */
    default String getRefTableKey() {
        return null;
    }
}
