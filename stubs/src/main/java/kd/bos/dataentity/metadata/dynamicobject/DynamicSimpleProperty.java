/* Stand-in for the hosting platform: a property held in one column. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        Class<?> type = getPropertyType();
        if (primaryKey) {
            return type == Long.class ? 0L : null;
        }
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public Object convertValue(DynamicObject owner, Object value) {
        Class<?> type = getPropertyType();
        if (value == null) {
            return type == String.class && !primaryKey ? "" : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString().trim();
        if (type == String.class) {
            return text;
        }
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.valueOf(text);
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            try {
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            } catch (NumberFormatException e) {
                return null; // text that is no number leaves the field empty
            }
        }
        if (type == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            if (text.isEmpty()) {
                return null;
            }
            return text.length() == 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text.replace('T', ' '));
        }
        return value;
    }
}
