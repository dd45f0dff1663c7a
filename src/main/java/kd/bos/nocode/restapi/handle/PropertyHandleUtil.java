package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Records as the maps the REST API answers with: the selected fields of the entity, by name.
 */
public final class PropertyHandleUtil {
    private PropertyHandleUtil() {
    }

    /** Each object as {@link #toMap}. */
    public static List<Map<String, Object>> toMapListRoot(String entity, String prefix, DynamicObject[] objects, Set<String> select) {
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            rows.add(toMap(object.getPkValue(), entity, prefix, object, select, false));
        }
        return rows;
    }

    /**
     * The selected fields of the record that the entity has: texts in the current language, a
     * reference as its key, a date as text; with formatString every value as text. "id" is the
     * given key. Null for no record.
     */
    public static Map<String, Object> toMap(Object pk, String entity, String prefix, DynamicObject object,
                                            Set<String> select, boolean formatString) {
        if (object == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : select) {
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop == null || !object.containsProperty(name)) {
                continue;
            }
            Object value = prop == type.getPrimaryKey() ? pk : value(object.get(name));
            map.put(name, formatString && value != null ? String.valueOf(value) : value);
        }
        return map;
    }

    private static Object value(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return DateTimeUtils.formatDateTime((Date) value);
        }
        return value;
    }
}
