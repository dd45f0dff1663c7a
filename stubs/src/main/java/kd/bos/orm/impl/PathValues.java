/* Stand-in for the hosting platform: reads a dotted property path of a data entity and compares values as the database would. */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class PathValues {
    private PathValues() {
    }

    /** The values at a path; a path through an entry gives one value per row. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = Collections.singletonList(obj);
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    DynamicObject o = (DynamicObject) item;
                    Object value;
                    List<DynamicObject> entryRows;
                    if (o.containsProperty(seg) || seg.endsWith("_id")) {
                        value = o.get(seg);
                    } else if ("id".equalsIgnoreCase(seg) || "fid".equalsIgnoreCase(seg)) {
                        value = o.getPkValue();
                    } else if ((entryRows = entryOf(o, seg)) != null) {
                        // a field of an entry named alone, as the platform's queries allow: its value in each row
                        value = entryRows.stream().map(row -> row.get(seg)).collect(java.util.stream.Collectors.toList());
                    } else {
                        throw new IllegalArgumentException(String.format("实体 %s 没有属性 %s", o.getDataEntityType().getName(), path));
                    }
                    if (value instanceof Collection) {
                        next.addAll((Collection<?>) value);
                    } else {
                        next.add(value);
                    }
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        return current;
    }

    /** The first value at a path, as a plain value (key of a reference, text of a multi-language text). */
    public static Object value(DynamicObject obj, String path) {
        List<Object> values = values(obj, path);
        return values.isEmpty() ? null : plain(values.get(0));
    }

    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    public static boolean isEmpty(Object value) {
        value = plain(value);
        return value == null || "".equals(value);
    }

    /** Compares two values: numbers by value, booleans with 1/0, dates with date texts, the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean equal(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) {
            return false;
        }
        return compare(pa, pb) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString().trim();
        try {
            return text.length() == 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The rows of the entry of the object that has the field, or null. */
    private static java.util.List<DynamicObject> entryOf(DynamicObject o, String field) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp
                    && ((kd.bos.entity.property.EntryProp) p).getItemType().getProperties().get(field) != null) {
                return o.getDynamicObjectCollection(p.getName());
            }
        }
        return null;
    }
}
