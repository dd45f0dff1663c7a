/* Stand-in for the hosting platform: writes data entities to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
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
}
