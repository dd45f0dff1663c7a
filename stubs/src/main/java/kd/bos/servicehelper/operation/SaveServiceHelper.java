/* Stand-in for the hosting platform: writes data entities to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        return EntityStore.get().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.get().save(objects);
    }

    /** Saves the data entities (of the type) given as objects. */
    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] rows = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            rows[i] = (DynamicObject) objects[i];
        }
        return save(rows);
    }
}
