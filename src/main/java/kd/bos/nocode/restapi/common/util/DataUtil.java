package kd.bos.nocode.restapi.common.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converters from request values (strings, numbers, booleans as parsed from JSON) to the Java
 * types of entity properties. Each returns null for null and for a blank string, and throws
 * {@link IllegalArgumentException} for a value it cannot convert.
 */
public final class DataUtil {

    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"
    };

    private DataUtil() {
    }

    /**
     * To a date: a Date as is, a number as epoch milliseconds, or a string of epoch milliseconds
     * or in one of the forms yyyy-MM-dd[ HH:mm[:ss]], yyyy-MM-ddTHH:mm:ss, yyyy/MM/dd[ HH:mm[:ss]].
     */
    public static Date t(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            // The whole text must be consumed, so "2024-01-01 10:00" is not read as a bare date.
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** To a Long; a number with a fraction is refused. */
    public static Long l(Object value) {
        BigDecimal number = number(value);
        try {
            return number == null ? null : number.longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("not a long: " + value, e);
        }
    }

    /** To an Integer; a number with a fraction or out of int range is refused. */
    public static Integer i(Object value) {
        BigDecimal number = number(value);
        try {
            return number == null ? null : number.intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("not an int: " + value, e);
        }
    }

    /**
     * To a Boolean: a Boolean as is, a number as "not zero", or one of the strings true/false,
     * 1/0 (any case).
     */
    public static Boolean x(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    /** To a String: the value's text, null stays null. */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            throw new IllegalArgumentException("not a number: " + value);
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + s, e);
        }
    }
}
