/* Stand-in for the hosting platform: flat query rows from the store. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.algo.DataSet;

/**
 * Builds every query on Query.find and, for selected fields, Query.project; queryOne fetches at
 * most one row and gives null when none match, and queryDataSet in this stub ignores its algoKey.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.project(Query.find(entity, filters, orderBy, 0, -1), select);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.project(Query.find(entity, filters, orderBy, 0, top), select);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        return Query.find(entity, filters, orderBy, 0, limit).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters, null, 0, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }

    /** The rows of a query as a data set. */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, select, filters, orderBy));
    }
}
