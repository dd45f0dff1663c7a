/* Stand-in for the hosting platform: the data model of a form: the data entity being edited and its context. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    /** Makes a new data entity with the defaults of its fields and edits it. */
    void createNewData();

    /** Edits the given data entity (a new one, or one loaded from the store). */
    void setDataEntity(DynamicObject dataEntity);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntities);

    Object getValue(String name);

    void setValue(String name, Object value);

    void beginInit();

    void endInit();

    void putContextVariable(String name, Object value);

    void removeContextVariable(String name);

    /** Drops the entry rows that hold no value. */
    void clearNoDataRow();

    /** A service of the model (its event proxy), or null. */
    <T> T getService(Class<T> serviceClass);

    /** The property of the name in the model's entity or its entries, or null. */
    IDataEntityProperty getProperty(String name);
}
