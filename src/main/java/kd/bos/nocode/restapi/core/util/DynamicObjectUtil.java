package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Data entities as plain maps, for answers that want the entities themselves.
 */
public class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    /**
     * Each entity as a map of the type's properties: a multi-language text as its texts by language, an
     * entry as a list of maps, a reference as the map of the referred entity (whose own references are
     * given by their keys).
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] rows, DynamicObjectType type) {
        return Arrays.stream(rows).map(r -> serialize(r, type, true)).collect(Collectors.toList());
    }

    /** One entity as {@link #serializeToMap(DynamicObject[], DynamicObjectType)} gives it; null for no entity. */
    public static Map<String, Object> serializeToMap(DynamicObject row, DynamicObjectType type) {
        return row == null ? null : serialize(row, type, true);
    }

    private static Map<String, Object> serialize(DynamicObject row, DynamicObjectType type, boolean followRefs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!row.containsProperty(prop.getName())) {
                continue;
            }
            Object value = row.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    list.add(serialize(item, item.getDataEntityType(), followRefs));
                }
                value = list;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = followRefs ? serialize(ref, ref.getDataEntityType(), false) : ref.getPkValue();
            } else if (value instanceof ILocaleString) {
                value = new LinkedHashMap<>((Map<?, ?>) value);
            }
            map.put(prop.getName(), value);
        }
        return map;
    }
}
