package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * The list configuration of a form: the columns its list shows.
 */
public final class ListConfigUtils {

    private ListConfigUtils() {
    }

    /**
     * The list columns of a form, in field order: one {number, name} per top-level field of its main
     * entity (plain and reference fields; not the key, not entries). No list layouts are kept, so the
     * list shows every such field; name is the field's caption, else its number.
     */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || !(prop instanceof DynamicSimpleProperty || prop instanceof BasedataProp)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", prop.getName());
            DynamicProperty field = (DynamicProperty) prop;
            item.put("name", field.getDisplayName() == null ? prop.getName() : field.getDisplayName().getLocaleValue());
            items.add(item);
        }
        return items;
    }
}
