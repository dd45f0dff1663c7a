/* Stand-in for the hosting platform: a field as the import, the export and the filters see it. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    /** True when an import may fill the field. */
    default boolean isImportable() {
        return true;
    }

    /** True when an export writes the field. */
    default boolean isExportable() {
        return true;
    }

    /** The filter fields of the property: the field itself, by its name. */
    default List<FilterField> createFilterFields(MainEntityType mainType) {
        List<FilterField> ret = new ArrayList<>(1);
        ret.add(new FilterField((IDataEntityProperty) this, ((IDataEntityProperty) this).getName()));
        return ret;
    }

    /** The filter field of a path that ends at this property ("ref.name"). */
    default FilterField createFilterField(MainEntityType mainType, String fieldName) {
        return new FilterField((IDataEntityProperty) this, fieldName);
    }
}
