/* Stand-in for the hosting platform: the type of an entity or of one of its entries. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Finds a property here or in an entry of this type. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = getProperties().get(name);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                prop = ((EntityType) ((DynamicCollectionProperty) p).getItemType()).findProperty(name);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return null;
    }
}
