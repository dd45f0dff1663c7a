package kd.bos.nocode.restapi.service.query.g.convert;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;

/**
 * Turns one filter value into the type of the field it is compared with.
 */
public final class FilterValueConvertHelper {

    private FilterValueConvertHelper() {
    }

    /**
     * The value without its quotes (items of an IN list arrive quoted), as a BigDecimal for a
     * decimal field, a Date for a date field, a Long / Integer / Boolean for such a field and as
     * text otherwise.
     *
     * @throws KDException when the text is no value of the field's type
     */
    public static Object getConvertResult(IDataEntityProperty property, String value) {
        String text = FilterVisitor.replaceQuotes(value);
        Class<?> type = property.getPropertyType();
        try {
            if (BigDecimal.class.equals(type)) {
                return new DecimalConvert(property, text).getConvertValue();
            }
            if (Date.class.isAssignableFrom(type)) {
                return new DateTimeConvert(property, text).getConvertValue();
            }
            if (Long.class.equals(type) || long.class.equals(type)) {
                return Long.valueOf(text.trim());
            }
            if (Integer.class.equals(type) || int.class.equals(type)) {
                return Integer.valueOf(text.trim());
            }
            if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                return "1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim());
            }
        } catch (NumberFormatException e) {
            throw new KDException(new ErrorCode("FilterValueConvertException",
                String.format("field:%s value:%s convert fail", property.getName(), text)), e);
        }
        return text;
    }
}
