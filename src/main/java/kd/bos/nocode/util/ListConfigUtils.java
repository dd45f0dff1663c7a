package kd.bos.nocode.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The fields of a form's list.
 */
public final class ListConfigUtils {
    private ListConfigUtils() {
    }

    /**
     * The fields of the form's main entity by key, in design order: its own fields and its entries
     * (as one property each), not the fields inside the entries, nor the primary key.
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop != type.getPrimaryKey()) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }
}
