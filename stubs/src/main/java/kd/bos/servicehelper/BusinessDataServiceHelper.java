/* Stand-in for the hosting platform: loads whole data entities from the store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Query;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        // The select list is ignored, so whole entities come back, whereas the platform loads only
        // the listed fields.
        return Query.find(entity, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.find(entity, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    /** Page pageIndex (from 0) of pageSize rows. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return Query.find(entity, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.get().loadSingle(entity, pk);
    }

    /** Refuses a key that names no record. */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        DynamicObject found = loadSingle(pk, entity);
        if (found == null) {
            throw new KDBizException(String.format("数据不存在：%s %s", entity, pk));
        }
        return found;
    }

    /**
     * No cache is used in this stub; each call reads the store just as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Query.find(entity, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The rows of the type (a main entity or an entry) with the given keys. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.get().loadRows(type, pks).toArray(new DynamicObject[0]);
    }

    /** The matched rows by key, in store order. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        // Despite the name, no cache is read here; this runs the same load as the uncached method
        // and then keys the rows by primary key.
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(entity, select, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
