/* Stand-in for the hosting platform: converts values between simple types. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {
    private ObjectConverter() {
    }

    /** The value as the type: text (numbers without exponent), BigDecimal (from any number or numeric text), or as it is. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (type == BigDecimal.class) {
            return value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
