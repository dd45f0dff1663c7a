package kd.bos.nocode.restapi.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DateTimeProp;

/**
 * Shows the value of one field of a record as the list shows it: a date in its field's format, a
 * number as plain text without trailing zeros, a text in the current language, a reference by
 * its name (else number, else key), the rows of an entry as maps of their fields, the items of a
 * multi-valued field as a list. The field may sit in an entry of the record ("entry.field"): its
 * values are then listed by row.
 */
public class PropertyHandle {
    private final String root;
    private final IDataEntityProperty property;

    /**
     * @param root     the JSON path of the rows the values go into ("$")
     * @param property the field shown
     */
    public PropertyHandle(String root, IDataEntityProperty property) {
        this.root = root;
        this.property = property;
    }

    /** The field's value in the record, as the list shows it; null when it has none. */
    public Object formatValue(DynamicObject row) {
        Object value = read(row);
        if (value instanceof List && property.getParent() instanceof EntryType && !(row.getDataEntityType() instanceof EntryType)) {
            return ((List<?>) value).stream().map(this::format).collect(Collectors.toList());
        }
        return format(value);
    }

    /** The field's value in the record as text: list items joined with ","; "" when it has none. */
    public String formatStringValue(DynamicObject row) {
        Object value = formatValue(row);
        if (value == null) {
            return "";
        }
        return value instanceof Collection ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","))
                : String.valueOf(value);
    }

    /** The value of the field in the record, or the list of its values in the rows of its entry. */
    private Object read(DynamicObject row) {
        String name = property.getName();
        if (row.containsProperty(name)) {
            return row.get(name);
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object rows = row.get(p);
            if (rows instanceof Collection && p.getName().equals(property.getParent().getName())) {
                List<Object> values = new ArrayList<>();
                ((Collection<?>) rows).forEach(r -> values.add(((DynamicObject) r).get(name)));
                return values;
            }
        }
        return "id".equals(name) ? row.getPkValue() : null;
    }

    /** A value of the field as the list shows it. */
    public Object format(Object value) {
        if (value instanceof Date) {
            return property instanceof DateTimeProp ? ((DateTimeProp) property).getDateFormat().format(value) : value.toString();
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return (number.scale() < 0 ? number.setScale(0) : number).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return display((DynamicObject) value);
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() instanceof EntryType
                        ? entryRow((DynamicObject) item) : format(item));
            }
            return items;
        }
        return value;
    }

    /** An entry row: its key and its fields. */
    private Map<String, Object> entryRow(DynamicObject item) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : item.getDataEntityType().getProperties()) {
            map.put(p.getName(), new PropertyHandle(root, p).formatValue(item));
        }
        return map;
    }

    /** A referenced record by its name, else its number, else its key; the row of a multi-valued field by the record it holds. */
    private static Object display(DynamicObject ref) {
        for (String name : new String[]{"name", "number"}) {
            if (ref.containsProperty(name) && ref.get(name) != null && !ref.getString(name).isEmpty()) {
                return ref.getString(name);
            }
        }
        if (ref.containsProperty("fbasedataid") && ref.get("fbasedataid") instanceof DynamicObject) {
            return display(ref.getDynamicObject("fbasedataid"));
        }
        return ref.getPkValue();
    }
}
