/* Stand-in for the hosting platform: a data entity whose properties its DynamicObjectType declares. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** True once the object was read from or written to the store. */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null) {
            throw new IllegalArgumentException(String.format("实体 %s 没有属性 %s", type.getName(), name));
        }
        return prop;
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null && name != null && name.endsWith(ID_SUFFIX)) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - ID_SUFFIX.length()));
            if (ref instanceof DynamicComplexProperty) {
                return refPk(ref);
            }
        }
        return get(prop == null ? property(name) : prop);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty prop) {
        String key = prop.getName().toLowerCase();
        Object value = values.get(key);
        if (value instanceof LazyRef) {
            value = ((LazyRef) value).load();
            values.put(key, value);
        }
        if (value == null && !values.containsKey(key) && prop instanceof DynamicProperty) {
            value = ((DynamicProperty) prop).createDefaultValue(this);
            if (prop instanceof DynamicCollectionProperty || value instanceof ILocaleString) {
                values.put(key, value);
            }
        }
        return value;
    }

    /** The primary key of a referenced entity, without loading it. */
    private Object refPk(IDataEntityProperty ref) {
        Object value = values.get(ref.getName().toLowerCase());
        if (value instanceof LazyRef) {
            return ((LazyRef) value).getPk();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null && name != null && name.endsWith(ID_SUFFIX)) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - ID_SUFFIX.length()));
            if (ref instanceof DynamicComplexProperty) {
                set(ref, value);
                return;
            }
        }
        set(prop == null ? property(name) : prop, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        if (prop instanceof DynamicProperty) {
            value = ((DynamicProperty) prop).convertValue(this, value);
        }
        values.put(prop.getName().toLowerCase(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
