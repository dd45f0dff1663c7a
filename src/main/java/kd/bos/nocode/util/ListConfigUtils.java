package kd.bos.nocode.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The fields and sort orders of form lists.
 */
public final class ListConfigUtils {
    private ListConfigUtils() {
    }

    /** The properties of the form's main entity by name (its entries are properties too). */
    public static Map<String, IDataEntityProperty> getDirectFields(String entityNumber) {
        Map<String, IDataEntityProperty> ret = new LinkedHashMap<>();
        EntityMetadataCache.getDataEntityType(entityNumber).getProperties().forEach(p -> ret.put(p.getName(), p));
        return ret;
    }

    /** Sort rows [{number, isAsc | asc}] as an order-by text ("f1 asc,f2 desc"); null when there are none. */
    public static String buildOrderInfo(List<Map<String, Object>> orderBy) {
        if (orderBy == null || orderBy.isEmpty()) {
            return null;
        }
        return orderBy.stream().map(o -> o.get("number") + (Boolean.FALSE.equals(o.getOrDefault("isAsc", o.get("asc"))) ? " desc" : " asc"))
                .collect(Collectors.joining(","));
    }
}
