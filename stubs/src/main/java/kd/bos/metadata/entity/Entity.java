/* Stand-in for the hosting platform: a designed entity (the bill or one of its entries), with its table. */
package kd.bos.metadata.entity;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

public class Entity extends EntityItem<EntityType> {
    public String getTableName() {
        return getText("TableName");
    }

    public void setTableName(String tableName) {
        put("TableName", tableName);
    }

    public boolean isTemplate() {
        return Boolean.parseBoolean(String.valueOf(get("Template")));
    }

    public void setTemplate(boolean template) {
        put("Template", template);
    }

    /** The runtime type of an entry's rows. */
    public EntityType createEntityType() {
        return new EntryType(getKey());
    }
}
