/* Stand-in for the hosting platform: the web-API import converter: sets a row map's values on the model's data entity. */
package kd.bos.form.operate.webapi;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Converts the rows of a web-API import onto the model's data entity, one bill at a time:
 * {@link #filterBasedatas} gathers the base-data references of the row, {@link #cacheBasedataPKIds}
 * finds their keys, {@link #convertComplexProperty} sets every value of the row whose key names a
 * field, converting text to the field's type. A value that does not fit its field leaves the field
 * as it was, adds a message to {@link #getContextErrorInfo()} under the row and marks the row map
 * with {@code _ERROR_DATA_}.
 * <p>
 * Values: text as is; numbers and booleans from numbers or their text; dates from epoch
 * milliseconds or {@code yyyy-MM-dd[ HH:mm[:ss]]} (also with {@code /} or {@code T}); an option by
 * its value or caption (several, comma separated, for a multi-select); a base-data reference by
 * {@code {"id"|"number"|"name": v}}, {@code {"importprop": "number", "number": v}} or a bare key or
 * number; another reference by {@code {"id": v}} or the key; a multi-select reference by its import map
 * {@code {"importprop": "number", "number": "a,b"}}; an entry by a list of row maps.
 */
public class OperateDataConverter {
    private static final String ERROR_DATA = "_ERROR_DATA_";
    private static final String ORG_ENTITY = "bos_adminorg";
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};

    private final IDataModel model;
    private final Map<BasedataItem, Object> basePKs;
    private final Map<String, Map<Object, DynamicObject>> baseObjs;
    private final Map<Integer, List<String>> contextErrorInfo = new HashMap<>();
    private final Set<BasedataItem> pending = new LinkedHashSet<>();
    private HasPermDimObjResult hasPermResult;
    private boolean modify;
    private boolean checkImportable;
    private List<String> dataConvertOrder = new ArrayList<>();
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.PrimaryKey;

    /**
     * @param basePKs  keys of base data found before (by entity, field and value); null: none
     * @param baseObjs base data loaded before, by entity and key; null: none
     */
    public OperateDataConverter(IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.model = model;
        this.basePKs = basePKs == null ? new HashMap<>() : basePKs;
        this.baseObjs = baseObjs == null ? new HashMap<>() : baseObjs;
    }

    /** The orgs the user may choose in org fields. */
    public void setHasPermResult(HasPermDimObjResult hasPermResult) {
        this.hasPermResult = hasPermResult;
    }

    /** Starts the next bill: the errors of the previous one are dropped; found keys are kept. */
    public void beginNewBill(int billType) {
        contextErrorInfo.clear();
        pending.clear();
    }

    /** True when the data entity was loaded from the store: entry rows with a known key are changed in place. */
    public void setModify(boolean modify) {
        this.modify = modify;
    }

    /** Fields converted before the others, in this order. */
    public void setDataConvertOrder(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder == null ? new ArrayList<>() : dataConvertOrder;
    }

    /** The errors of the current bill, by row (0: the bill, n: row n of an entry). */
    public Map<Integer, List<String>> getContextErrorInfo() {
        return contextErrorInfo;
    }

    public ModelEventProxy getModelEventProxy() {
        return model.getService(ModelEventProxy.class);
    }

    public Map<BasedataItem, Object> getBasePKs() {
        return basePKs;
    }

    /** When true, the fields that the save fills (creator, modifier and their times) cannot be given. */
    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    /** Gathers the base-data references of the row (and of its entry rows) for {@link #cacheBasedataPKIds()}. */
    @SuppressWarnings("unchecked")
    public void filterBasedatas(Map<String, Object> source, DynamicObject dataEntity, int rowIndex) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(entry.getKey());
            if (prop instanceof BasedataProp && entry.getValue() != null) {
                pending.add(basedataItem((BasedataProp) prop, entry.getValue()));
            } else if (prop instanceof DynamicCollectionProperty && entry.getValue() instanceof List) {
                DynamicObject row = new DynamicObject(((DynamicCollectionProperty) prop).getItemType());
                for (Object item : (List<Object>) entry.getValue()) {
                    if (item instanceof Map) {
                        filterBasedatas((Map<String, Object>) item, row, rowIndex);
                    }
                }
            }
        }
    }

    /** Finds the keys of the gathered references that are not known yet: a reference must match exactly one record. */
    public void cacheBasedataPKIds() {
        for (BasedataItem item : pending) {
            if (basePKs.containsKey(item)) {
                continue;
            }
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(item.getEntityNumber(),
                    new QFilter[]{new QFilter(item.getField(), "=", item.getValue())}, null, 2);
            if (pks.size() == 1) {
                basePKs.put(item, pks.get(0));
            }
        }
        pending.clear();
    }

    /** Sets the row's values on the data entity; the row's index keys its errors. */
    @SuppressWarnings("unchecked")
    public void convertComplexProperty(Map<String, Object> source, DynamicObject dataEntity, int rowIndex) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        Set<String> keys = new LinkedHashSet<>();
        dataConvertOrder.stream().filter(source::containsKey).forEach(keys::add);
        keys.addAll(source.keySet());
        for (String key : keys) {
            IDataEntityProperty prop = type.getProperties().get(key);
            // the key of a data entity that has one is kept; a new one takes the key the row gives
            Object pk = dataEntity.getPkValue();
            if (prop == null || prop == type.getPrimaryKey() && pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
                continue;
            }
            Object value = source.get(key);
            try {
                if (checkImportable && (prop instanceof CreaterProp || prop instanceof ModifierProp
                        || prop instanceof CreateDateProp || prop instanceof ModifyDateProp)) {
                    throw new IllegalArgumentException(String.format("字段“%s”由系统填写，不能引入", caption(prop)));
                }
                if (prop instanceof MulBasedataProp && value instanceof Map) {
                    convertMulBasedata((MulBasedataProp) prop, (Map<?, ?>) value, dataEntity);
                } else if (prop instanceof DynamicCollectionProperty) {
                    convertRows((DynamicCollectionProperty) prop, value, dataEntity, rowIndex);
                } else {
                    dataEntity.set(prop, convert(prop, value));
                }
            } catch (RuntimeException e) {
                contextErrorInfo.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(e instanceof IllegalArgumentException
                        && e.getMessage() != null ? e.getMessage() : String.format("字段“%s”的值“%s”无效", caption(prop), value));
                source.put(ERROR_DATA, Boolean.TRUE);
            }
        }
    }

    /** Entry rows: with key matching, a row map whose id names an existing row changes it; other maps add rows. */
    @SuppressWarnings("unchecked")
    private void convertRows(DynamicCollectionProperty prop, Object value, DynamicObject dataEntity, int rowIndex) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException(String.format("分录“%s”的值应为行的列表", caption(prop)));
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(prop);
        int index = 0;
        for (Object item : (List<Object>) value) {
            Map<String, Object> rowData = (Map<String, Object>) item;
            DynamicObject row = null;
            if (modify && entyRowMatchStyle == EntyRowMatchStyle.PrimaryKey && rowData.get("id") != null) {
                row = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(rowData.get("id"))))
                        .findFirst().orElse(null);
            }
            if (row == null) {
                row = rows.addNew();
            }
            convertComplexProperty(rowData, row, ++index);
            if (rowData.get(ERROR_DATA) != null) {
                throw new IllegalArgumentException(String.format("分录“%s”第%d行有错误", caption(prop), index));
            }
        }
    }

    /** A multi-select reference from its import map {"importprop": "number"|"name", field: "a,b"}: one row per record. */
    private void convertMulBasedata(MulBasedataProp prop, Map<?, ?> value, DynamicObject dataEntity) {
        String field = value.get("importprop") == null ? "number" : value.get("importprop").toString();
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(prop);
        rows.clear();
        for (String part : String.valueOf(value.get(field) == null ? "" : value.get(field)).split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            rows.addNew().set("fbasedataid", findPk(prop, new BasedataItem(prop.getBaseEntityId(), field, part.trim())));
        }
    }

    private Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            return value == null || "".equals(value) ? null : basedataPk((BasedataProp) prop, value);
        }
        if (prop instanceof DynamicComplexProperty) {
            return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
        }
        if (value == null || "".equals(value) || prop instanceof DynamicLocaleProperty) {
            return value;
        }
        if (prop instanceof ComboProp) {
            return comboValue((ComboProp) prop, value);
        }
        if (prop instanceof DateTimeProp) {
            return date(prop, value);
        }
        Class<?> type = prop.getPropertyType();
        if (type == BigDecimal.class || type == Long.class || type == Integer.class) {
            try {
                BigDecimal number = new BigDecimal(value.toString().trim());
                return type == Long.class ? (Object) number.longValueExact() : type == Integer.class ? (Object) number.intValueExact() : number;
            } catch (ArithmeticException | NumberFormatException e) {
                throw new IllegalArgumentException(String.format("字段“%s”的值“%s”不是有效的数字", caption(prop), value), e);
            }
        }
        if (prop instanceof BooleanProp) {
            String text = value.toString().trim();
            if (!text.matches("(?i)true|false|1|0")) {
                throw new IllegalArgumentException(String.format("字段“%s”的值“%s”不是有效的布尔值", caption(prop), value));
            }
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (value instanceof Map || value instanceof Collection) {
            throw new IllegalArgumentException(String.format("字段“%s”的值“%s”不是文本", caption(prop), value));
        }
        return prop instanceof DynamicSimpleProperty ? value.toString() : value;
    }

    /** An option by its value or its caption; a multi-select takes several, comma separated, kept joined by commas. */
    private static String comboValue(ComboProp prop, Object value) {
        List<String> values = new ArrayList<>();
        for (String part : value.toString().split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String found = null;
            for (ValueMapItem item : prop.getComboItems()) {
                if (text.equals(item.getValue()) || item.getName() != null && text.equals(item.getName().getLocaleValue())) {
                    found = item.getValue();
                    break;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException(String.format("字段“%s”没有选项“%s”", caption(prop), text));
            }
            values.add(found);
        }
        if (values.size() > 1 && !(prop instanceof MulComboProp)) {
            throw new IllegalArgumentException(String.format("字段“%s”只能选一个选项", caption(prop)));
        }
        return String.join(",", values);
    }

    private static Date date(IDataEntityProperty prop, Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.matches("\\d{9,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException(String.format("字段“%s”的值“%s”不是有效的日期", caption(prop), value));
    }

    /** The lookup key of a reference value: a map names its field (or importprop does), a bare value is a key or a number. */
    private static BasedataItem basedataItem(BasedataProp prop, Object value) {
        String entity = prop.getBaseEntityId();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Object field = map.get("importprop");
            for (String key : field != null ? new String[]{field.toString()} : new String[]{"id", "number", "name"}) {
                if (map.get(key) != null) {
                    return new BasedataItem(entity, key, map.get(key));
                }
            }
            return new BasedataItem(entity, "id", null);
        }
        return new BasedataItem(entity, QueryServiceHelper.exists(entity, value) ? "id" : "number", value);
    }

    private Object basedataPk(BasedataProp prop, Object value) {
        BasedataItem item = basedataItem(prop, value);
        Object pk = findPk(prop, item);
        if (ORG_ENTITY.equals(item.getEntityNumber()) && hasPermResult != null && !hasPermResult.hasAllDimObjPerm()
                && !hasPermResult.getHasPermDimObjs().contains(Long.valueOf(pk.toString()))) {
            throw new IllegalArgumentException(String.format("字段“%s”：没有组织“%s”的权限", caption(prop), item.getValue()));
        }
        DynamicObject loaded = baseObjs.getOrDefault(item.getEntityNumber(), new HashMap<>()).get(pk);
        return loaded != null ? loaded : pk;
    }

    /** The key of the one record the reference names, found now if not known yet; none is the field's error. */
    private Object findPk(IDataEntityProperty prop, BasedataItem item) {
        Object pk = basePKs.get(item);
        if (pk == null) {
            pending.add(item);
            cacheBasedataPKIds();
            pk = basePKs.get(item);
        }
        if (pk == null) {
            throw new IllegalArgumentException(String.format("字段“%s”的值“%s”找不到对应的数据", caption(prop), item.getValue()));
        }
        return pk;
    }

    private static String caption(IDataEntityProperty prop) {
        return prop.getDisplayName().getLocaleValue();
    }
}
