/* Stand-in for the hosting platform: copies of data entities. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public final class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A deep copy of the entity and its entry rows; references are shared. With onlyDbProperty, properties
     * not stored are left out; with clearPrimaryKeyValue, the copy and its rows have no keys, so saving
     * them makes new rows.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            if (onlyDbProperty && prop.isDbIgnore()) {
                continue;
            }
            if (prop == source.getDataEntityType().getPrimaryKey()) {
                if (!clearPrimaryKeyValue) {
                    copy.set(prop, source.getPkValue());
                }
            } else if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(prop);
                for (DynamicObject row : (DynamicObjectCollection) source.get(prop)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (prop instanceof DynamicComplexProperty) {
                copy.set(prop, source.get(prop.getName() + "_id"));
            } else {
                Object value = source.get(prop);
                copy.set(prop, value instanceof ILocaleString ? LocaleString.fromMap((LocaleString) value) : value);
            }
        }
        return copy;
    }
}
