/* Stand-in for the hosting platform: the entity types, read from platform-entities.json, plus the types registered at run time. */
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.impl.EntityDefinitions;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>(EntityDefinitions.load());

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = name == null ? null : TYPES.get(name);
        if (type == null) {
            throw new KDBizException(String.format("实体 %s 的元数据不存在", name));
        }
        return type;
    }

    public static DynamicObjectType getSubDataEntityType(String name, Set<String> properties) {
        return getDataEntityType(name);
    }

    public static boolean exists(String name) {
        return name != null && TYPES.containsKey(name);
    }

    /** Makes a type built at run time (a user's form) known by its name. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static void remove(String name) {
        TYPES.remove(name);
    }

    /** Drops the type of a designed form and builds it anew from its stored design. */
    public static void removeDataEntityTypeLocalCache(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id != null) {
            MetadataDao.rebuildRuntimeMetaById(id);
        }
    }

    /** The type of the designed form with the given metadata id (bos_formmeta). */
    public static MainEntityType getDataEntityTypeById(String id) {
        kd.bos.dataentity.entity.DynamicObject form = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "bos_formmeta");
        return getDataEntityType(form == null ? null : form.getString("number"));
    }
}
