/* Stand-in for the hosting platform: a reference to base data, loaded from the store when it is read. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LazyRef;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IBasedataField {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object refByPk(Object pk) {
        return new LazyRef(pk, key -> EntityStore.get().loadSingle(baseEntityId, key));
    }

    /** The key property of the referenced base data. */
    public ISimpleProperty getRefIdProp() {
        return EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey();
    }

    private boolean mustInput;

    /** True when the field's design makes it required. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
