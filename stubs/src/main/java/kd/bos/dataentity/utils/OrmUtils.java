/* Stand-in for the hosting platform: copies of data entities. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A copy of a data entity's simple and reference values; its entries only when not onlyDbProperty; its key cleared when clearPrimaryKeyValue. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        IDataEntityProperty pk = source.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            if ((prop == pk && clearPrimaryKeyValue) || prop instanceof DynamicCollectionProperty) {
                continue;
            }
            copy.set(prop, source.get(prop));
        }
        return copy;
    }
}
