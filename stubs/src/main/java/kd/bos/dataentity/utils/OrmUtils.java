/* Stand-in for the hosting platform: copies of data entities. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A deep copy of a data entity with its entry rows; with clearPrimaryKeyValue the copy and its rows have no key.
     * With onlyDbProperty, properties kept out of the store are not copied.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            if (onlyDbProperty && prop.isDbIgnore()) {
                continue;
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(prop);
                for (DynamicObject row : (DynamicObjectCollection) source.get(prop)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && prop == source.getDataEntityType().getPrimaryKey())) {
                copy.set(prop, source.get(prop));
            }
        }
        return copy;
    }
}
