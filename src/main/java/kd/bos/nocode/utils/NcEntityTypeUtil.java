package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import kd.bos.dataentity.resource.ResManager;

/**
 * Lookups on the entity types of no-code forms.
 */
public final class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    /**
     * The property a field path names, or null when there is none. The first segment is looked
     * up in the entity and its entries ("qty" may be an entry field); each further segment in the
     * type the previous one leads to: an entry's rows ("entry.qty"), a referenced entity
     * ("org.name") or the rows of a multi-valued field ("attachment.fbasedataid.name").
     */
    public static IDataEntityProperty findProperty(EntityType entityType, String path) {
        if (entityType == null || path == null || path.isEmpty()) {
            return null;
        }
        String[] segments = path.split("\\.");
        IDataEntityProperty property = entityType.findProperty(segments[0]);
        for (int i = 1; i < segments.length && property != null; i++) {
            IDataEntityType next = innerType(property);
            property = next == null ? null : next.getProperties().get(segments[i]);
        }
        return property;
    }

    private static IDataEntityType innerType(IDataEntityProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getItemType();
        }
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (EntityMetadataCache.exists(baseEntityId)) {
                return EntityMetadataCache.getDataEntityType(baseEntityId);
            }
        }
        if (property instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) property).getComplexType();
        }
        return null;
    }

    /** True when the entity (or one of its entries) has the field. */
    public static boolean existProperty(EntityType entityType, String path) {
        return findProperty(entityType, path) != null;
    }

    /**
     * The number of the entity that holds a form's records: the number of the form (bos_formmeta)
     * with that id, else the id itself, which is then the number.
     */
    public static String getRealBillEntityNumber(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter[]{new QFilter("id", "=", formId)});
        return form == null || form.getString("number") == null || form.getString("number").isEmpty() ? formId : form.getString("number");
    }

    /** True when the form's design is stored and the form is not soft-deleted. */
    public static boolean isFormExist(String formId) {
        return formId != null && QueryServiceHelper.exists("bos_formmeta", formId) && !isSoftDeleted(formId);
    }

    /** True when the form's runtime metadata marks it soft-deleted. */
    public static boolean isSoftDeleted(String formId) {
        return Boolean.TRUE.equals(NcRuntimeMetaUtil.getRuntimeMeta(formId).get("isSoftDeleted"));
    }

    /**
     * What a reference field of a form of the app may point at: {data: [{label, value}]} with the app's
     * enabled no-code forms (name, id), then the users and the departments.
     */
    public static JSONObject buildRefBillData(String appId) {
        JSONArray rows = new JSONArray();
        QFilter filter = new QFilter("bizappid", "=", appId)
                .and(new QFilter("modeltype", "=", "NoCodeModel"))
                .and(new QFilter("enabled", "=", true))
                .and(new QFilter("istemplate", "=", false));
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "id,name",
                new QFilter[]{filter})) {
            rows.add(refBill(form.getString("name"), form.getString("id")));
        }
        rows.add(refBill(getBosUserName(), "bos_user"));
        rows.add(refBill(getBosAdminOrgNane(), "bos_adminorg"));
        JSONObject data = new JSONObject();
        data.put("data", rows);
        return data;
    }

    private static JSONObject refBill(String label, String value) {
        JSONObject row = new JSONObject();
        row.put("label", label);
        row.put("value", value);
        return row;
    }

    public static String getBosUserName() {
        return ResManager.loadKDString("人员", "NcEntityTypeUtil_0", "bos-nocode-service");
    }

    public static String getBosAdminOrgNane() {
        return ResManager.loadKDString("部门", "NcEntityTypeUtil_1", "bos-nocode-service");
    }

    /**
     * The main entity type of a form (by id or number), or null when there is none.
     */
    public static MainEntityType getDataEntityType(String formId) {
        String number = formId == null ? null : getRealBillEntityNumber(formId);
        return number != null && EntityMetadataCache.exists(number) ? EntityMetadataCache.getDataEntityType(number) : null;
    }

    /** As {@link #getDataEntityType}, when the form is a bill; else null. */
    public static BillEntityType getMainEntityType(String formId) {
        MainEntityType type = getDataEntityType(formId);
        return type instanceof BillEntityType ? (BillEntityType) type : null;
    }

    /** The key and the fields of the form's main entity (not its entries), comma-joined; null for no form. */
    public static String getSelectPropertiesIncludePkId(String formId) {
        MainEntityType type = getDataEntityType(formId);
        if (type == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        names.add(type.getPrimaryKey().getName());
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty) && !names.contains(prop.getName())) {
                names.add(prop.getName());
            }
        }
        return String.join(",", names);
    }

    /** A key as the entity's key type: a long key from its text (null when it is none), others as text. */
    public static Object convertPKValueType(MainEntityType type, Object pk) {
        if (pk == null || type == null || pk instanceof Long) {
            return pk;
        }
        String text = pk.toString().trim();
        if (Long.class.equals(((DynamicProperty) type.getPrimaryKey()).getPropertyType())) {
            return text.matches("-?\\d+") ? Long.valueOf(text) : null;
        }
        return text;
    }

    /** A designer expression as it runs: the text before the captions the designer keeps after "@@". */
    public static String getRuntimeExpression(String expression) {
        if (expression == null) {
            return null;
        }
        int at = expression.indexOf("@@");
        return (at < 0 ? expression : expression.substring(0, at)).trim();
    }

    /** A field's value as filters compare it: a referenced record's key, a text in the current language, a date as text. */
    public static Object getOriginalValue(IDataEntityProperty property, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return DateTimeUtils.formatDateTime((Date) value);
        }
        return value;
    }

    /** The field that names a record of the type: name, number, the bill number or the first text field. */
    public static String getBillDisplayPropertyName(IDataEntityType type) {
        for (String name : new String[]{"name", "number"}) {
            if (type.getProperties().get(name) != null) {
                return name;
            }
        }
        if (type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null) {
            return ((BillEntityType) type).getBillNo();
        }
        return type.getProperties().stream().filter(p -> p instanceof TextProp).map(IDataEntityProperty::getName)
                .findFirst().orElse(null);
    }

    /** True for the workflow field types of references (refbill, mulrefbill ...). */
    public static boolean isRefBill(String fieldType) {
        return fieldType != null && fieldType.toLowerCase().contains("refbill");
    }

    public static Set<String> queryTemplateAppIds() {
        return NoCodeTemplateUtil.queryTemplateAppIds();
    }
}
