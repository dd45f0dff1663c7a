/* Stand-in for the hosting platform: writes data entities straight to the store. */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    /** Stores the data entities (new ones get their keys) and returns them. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }
}
