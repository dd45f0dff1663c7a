/* Stand-in for the hosting platform: the object-relational access to the store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Query;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return Query.find(entity, filters, null, 0, -1).size();
    }

    /** The count of matching rows, at most top (top <= 0: no bound). */
    public int count(String algoKey, String entity, String fields, QFilter[] filters, Object groupBy, int top) {
        return Query.find(entity, filters, null, 0, top <= 0 ? -1 : top).size();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
    }
}
