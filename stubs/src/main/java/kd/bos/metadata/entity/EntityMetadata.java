/* Stand-in for the hosting platform: a form's entity design: its entities and fields, from which the runtime type is built. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BillNoProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The main entity: the first item. */
    public Entity getRootEntity() {
        return (Entity) items.get(0);
    }

    @Override
    public Map<String, Object> toDesignMap() {
        return toDesignMap(items);
    }

    public static EntityMetadata fromDesignMap(Map<String, Object> map) {
        EntityMetadata meta = new EntityMetadata();
        for (Map<String, Object> item : meta.putAllButItems(map)) {
            boolean entity = item.get(TYPE) != null && item.get(TYPE).toString().endsWith("Entity");
            meta.items.add((EntityItem<?>) fromDesignMap(item, entity ? Entity.class : Field.class));
        }
        if (!meta.items.isEmpty() && !(meta.items.get(0) instanceof Entity)) {
            throw new IllegalStateException("the first item of an entity design is its main entity");
        }
        return meta;
    }

    /**
     * The runtime type: the root entity with its fields, each entry with the fields whose ParentId is the entry.
     * The main entity's number is the form number; keys are Long ids in "fid" (entries: "fentryid"). A field that
     * holds rows (attachments) has no column; its rows go to the table "t_nc_" + number + "_" + key, its alias.
     */
    public MainEntityType buildEntityType(String number) {
        Map<String, EntityType> types = new HashMap<>();
        MainEntityType main = null;
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                Entity entity = (Entity) item;
                EntityType type = entity.createEntityType();
                LongProp pk = new LongProp();
                pk.setPrimaryKey(true);
                pk.setName("id");
                if (main == null) {
                    main = (MainEntityType) type;
                    main.setName(number);
                    main.setAppId(getBizappId());
                    pk.setAlias("fid");
                } else {
                    pk.setAlias("fentryid");
                    EntityType parent = types.get(entity.getParentId());
                    EntryProp entry = new EntryProp();
                    entry.setName(entity.getKey());
                    entry.setItemType(type);
                    (parent == null ? main : parent).addProperty(entry);
                }
                type.setAlias(entity.getTableName() == null ? "t_nc_" + number + "_" + entity.getKey() : entity.getTableName());
                type.setDisplayName(entity.getName());
                type.addProperty(pk);
                types.put(entity.getId(), type);
            } else if (item instanceof Field) {
                EntityType parent = types.get(item.getParentId());
                DynamicProperty prop = ((Field<?>) item).buildDynamicProperty();
                if (prop instanceof DynamicCollectionProperty) {
                    // a field that holds rows (attachments) has no column: its alias names the table of its rows
                    prop.setAlias("t_nc_" + number + "_" + item.getKey());
                    ((DynamicCollectionProperty) prop).getItemType().setAlias(prop.getAlias());
                }
                (parent == null ? main : parent).addProperty(prop);
                if (prop instanceof BillNoProp && (parent == null || parent == main) && main instanceof BillEntityType) {
                    ((BillEntityType) main).setBillNo(prop.getName());
                }
            }
        }
        return main;
    }
}
