package kd.bos.nocode.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lookups on the entity types of no-code forms.
 */
public final class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    /**
     * The property a field path names, or null when there is none. The first segment is looked
     * up in the entity and its entries ("qty" may be an entry field); each further segment in the
     * type the previous one leads to: an entry's rows ("entry.qty"), a referenced entity
     * ("org.name") or the rows of a multi-valued field ("attachment.fbasedataid.name").
     */
    public static IDataEntityProperty findProperty(EntityType entityType, String path) {
        if (entityType == null || path == null || path.isEmpty()) {
            return null;
        }
        String[] segments = path.split("\\.");
        IDataEntityProperty property = entityType.findProperty(segments[0]);
        for (int i = 1; i < segments.length && property != null; i++) {
            IDataEntityType next = innerType(property);
            property = next == null ? null : next.getProperties().get(segments[i]);
        }
        return property;
    }

    private static IDataEntityType innerType(IDataEntityProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getItemType();
        }
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (EntityMetadataCache.exists(baseEntityId)) {
                return EntityMetadataCache.getDataEntityType(baseEntityId);
            }
        }
        if (property instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) property).getComplexType();
        }
        return null;
    }

    /** True when a form with the id or number is designed. */
    public static boolean isFormExist(String formId) {
        return formId != null && QueryServiceHelper.exists("bos_formmeta",
            new QFilter[]{new QFilter("id", "=", formId).or(new QFilter("number", "=", formId))});
    }
}
