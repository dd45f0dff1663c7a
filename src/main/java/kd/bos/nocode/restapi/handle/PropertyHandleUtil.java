package kd.bos.nocode.restapi.handle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.metadata.IDecimalFormatSupport;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The values of data entities as the REST answers show them.
 */
public class PropertyHandleUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private PropertyHandleUtil() {
    }

    /**
     * The rows of an entity as maps of the selected fields, "id" always among them; a field may be a path
     * through references ("creater.name"). Dates come as "yyyy-MM-dd HH:mm:ss", multi-language texts in the
     * current language, references as their display text (name, else number, else key), entries as lists of
     * such maps of all their fields. root is the JSON path of the rows ("$").
     */
    public static List<Map<String, Object>> toMapListRoot(String entity, String root, DynamicObject[] rows, Set<String> select) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        select.forEach(f -> fields.add(f.trim()));
        List<Map<String, Object>> ret = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String field : fields) {
                map.put(field, display(value(row, field)));
            }
            ret.add(map);
        }
        return ret;
    }

    private static Object value(DynamicObject row, String path) {
        Object value = row;
        for (String seg : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            value = obj.containsProperty(seg) ? obj.get(seg) : "id".equals(seg) ? obj.getPkValue() : null;
        }
        return value;
    }

    private static Object display(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                item.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(), display(item.get(p))));
                list.add(map);
            }
            return list;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String name : new String[]{"name", "number"}) {
                if (ref.containsProperty(name) && ref.getString(name) != null && !ref.getString(name).isEmpty()) {
                    return ref.getString(name);
                }
            }
            return ref.getPkValue();
        }
        return value;
    }

    /**
     * The selected fields of the record that the entity has: texts in the current language, a
     * reference as its key, a date as text, a combo as the list of its chosen options
     * (ValueMapItemVO); with formatString every value as text: a number as its field formats it,
     * a combo as the names of its options joined by ",". "id" is the given key. Null for no record.
     */
    public static Map<String, Object> toMap(Object pk, String entity, String prefix, DynamicObject object,
                                            Set<String> select, boolean formatString) {
        if (object == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : select) {
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop == null || !object.containsProperty(name)) {
                continue;
            }
            Object value = prop == type.getPrimaryKey() ? pk : value(object.get(name));
            if (prop instanceof ComboProp) {
                value = comboItems((ComboProp) prop, value, formatString);
            } else if (formatString && prop instanceof IDecimalFormatSupport) {
                value = ((IDecimalFormatSupport) prop).getFormattedValue(value);
            }
            map.put(name, formatString && value != null ? String.valueOf(value) : value);
        }
        return map;
    }

    /** The chosen options of a combo's value (their values joined by ","), or with formatString their names so joined. */
    private static Object comboItems(ComboProp prop, Object value, boolean formatString) {
        List<ValueMapItemVO> items = new ArrayList<>();
        for (String option : value == null ? new String[0] : value.toString().split(",")) {
            if (!option.isEmpty()) {
                ValueMapItemVO item = new ValueMapItemVO();
                item.setValue(option);
                item.setName(prop.getItemByName(option));
                items.add(item);
            }
        }
        return formatString ? items.stream().map(ValueMapItemVO::getName).collect(Collectors.joining(",")) : items;
    }

    private static Object value(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return DateTimeUtils.formatDateTime((Date) value);
        }
        return value;
    }

    /**
     * The list rows of records: for each selected column its value as the field's handle shows it
     * ({@link PropertyHandle}), "id" always first. A column that is no field of the entity is left out.
     */
    public static List<Map<String, Object>> toMapListRootByColumn(String entity, String root, DynamicObject[] rows, Set<String> select) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, PropertyHandle> handles = new LinkedHashMap<>();
        handles.put("id", PropertyHandleFactory.getPropertyHandle(root, type.getPrimaryKey()));
        for (String column : select) {
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(type, column.trim());
            if (prop != null && !handles.containsKey(column.trim())) {
                handles.put(column.trim(), PropertyHandleFactory.getPropertyHandle(root, prop));
            }
        }
        List<Map<String, Object>> ret = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            handles.forEach((column, handle) -> map.put(column, column.indexOf('.') < 0 ? handle.formatValue(row)
                    : handle.format(pathValue(row, column))));
            ret.add(map);
        }
        return ret;
    }

    /** The value at a path of references and entries ("creator.name", "entry.field"): a list of values through an entry. */
    private static Object pathValue(Object value, String path) {
        int dot = path.indexOf('.');
        String seg = dot < 0 ? path : path.substring(0, dot);
        if (value instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(item -> values.add(pathValue(item, path)));
            return values;
        }
        if (!(value instanceof DynamicObject)) {
            return null;
        }
        DynamicObject obj = (DynamicObject) value;
        Object next = obj.containsProperty(seg) ? obj.get(seg) : "id".equals(seg) ? obj.getPkValue() : null;
        return dot < 0 ? next : pathValue(next, path.substring(dot + 1));
    }

    /**
     * The selected fields of the record as texts for a custom JSON: as {@link #toMap} with every value
     * as text, a multi-reference as its ids ("id1,id2"); for a custom JSON's loop over a multi-reference
     * "refs", each field f of the referenced form also as "refs.f": a JSON array of its display texts,
     * one per referenced record in the order of the ids. Null for no record.
     */
    public static Map<String, Object> formatCustomJsonMap(Object pk, String entity, String prefix, DynamicObject object,
                                                          Set<String> select) {
        Map<String, Object> map = toMap(pk, entity, prefix, object, select, true);
        if (map == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (String name : new ArrayList<>(map.keySet())) {
            IDataEntityProperty prop = type.getProperties().get(name);
            if (prop instanceof NoCodeMulRefBillProp && map.get(name) != null) {
                NoCodeMulRefBillProp ref = (NoCodeMulRefBillProp) prop;
                List<IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(ref.getBillEntityNumber()).getProperties();
                DynamicObject[] rows = ref.loadRefBillObjects(map.get(name).toString(),
                        fields.stream().map(IDataEntityProperty::getName).collect(Collectors.joining(",")));
                for (IDataEntityProperty field : fields) {
                    PropertyHandle handle = PropertyHandleFactory.getPropertyHandle(prefix, field);
                    map.put(name + "." + field.getName(), JSON.toJSONString(Arrays.stream(rows).map(handle::formatStringValue)
                            .collect(Collectors.toList())));
                }
            }
        }
        return map;
    }
}
