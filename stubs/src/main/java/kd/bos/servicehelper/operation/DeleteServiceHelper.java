/* Stand-in for the hosting platform: deletes data entities from the store. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the rows that meet the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.get().delete(entity, QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1));
    }
}
