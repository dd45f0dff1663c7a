/* Stand-in for the hosting platform: the data model of a form over its entity type; forms have no plugins here. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;

public class EntityDataModel implements IDataModel {
    private final MainEntityType type;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final ModelEventProxy eventProxy = new ModelEventProxy();
    private DynamicObject dataEntity;

    public EntityDataModel(MainEntityType type) {
        this.type = type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The new entity's creator and modifier are the current user, its creation and modification time now. */
    @Override
    public void createNewData() {
        // This stub fills only creator, modifier and their two times, taking the user from the
        // request context and one shared timestamp; the platform's createNewData also gives every
        // other field its configured default value, which this stub leaves unset.
        DynamicObject obj = new DynamicObject(type);
        Date now = new Date();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof CreaterProp || prop instanceof ModifierProp) {
                obj.set(prop, RequestContext.get().getCurrUserId());
            } else if (prop instanceof CreateDateProp || prop instanceof ModifyDateProp) {
                obj.set(prop, now);
            }
        }
        dataEntity = obj;
    }

    @Override
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntities) {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    /** The model fires no property-changed events, so there is nothing to hold back while it is initialised. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public void removeContextVariable(String name) {
        contextVariables.remove(name);
    }

    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                ((DynamicObjectCollection) dataEntity.get(prop)).removeIf(EntityDataModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            Object value = row.get(prop);
            boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                    || (value instanceof Number && new BigDecimal(value.toString()).signum() == 0)
                    || (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey());
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(eventProxy) ? serviceClass.cast(eventProxy) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }
}
