package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Data entities as plain maps, property by property, in their stored form (references and entry
 * rows nested).
 */
public final class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            rows.add(serializeToMap(object, type));
        }
        return rows;
    }

    /** The values of the type's properties that the object has; null for no object. */
    public static Map<String, Object> serializeToMap(DynamicObject object, DynamicObjectType type) {
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (object.containsProperty(prop.getName())) {
                map.put(prop.getName(), value(object.get(prop.getName())));
            }
        }
        return map;
    }

    private static Object value(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return serializeToMap(ref, ref.getDataEntityType());
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(value(v)));
            return list;
        }
        return value;
    }
}
