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
import java.util.Collections;
import kd.bos.orm.ORM;
import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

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
     * with that id or API alias (bos_nc_forminfo_alias type "1"), else the id itself, which is then the number.
     */
    public static String getRealBillEntityNumber(String formId) {
        String number = FormMetaUtil.getFormNumberById(formId);
        if (number == null || number.isEmpty()) {
            DynamicObject alias = QueryServiceHelper.queryOne("bos_nc_forminfo_alias", "entityNumber",
                    new QFilter[]{new QFilter("alias", "=", formId).and(new QFilter("type", "=", "1"))});
            number = alias == null ? null : FormMetaUtil.getFormNumberById(alias.getString("entityNumber"));
        }
        return number == null || number.isEmpty() ? formId : number;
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

    /** The type of the entity that holds a form's records (see {@link #getRealBillEntityNumber}). */
    public static kd.bos.entity.MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(formId));
    }

    /** The options of a select field of the form; none for another field. */
    public static List<ValueMapItem> getSelectItems(String formId, String fieldKey) {
        IDataEntityProperty prop = findProperty(getDataEntityType(formId), fieldKey);
        return prop instanceof ComboProp ? ((ComboProp) prop).getComboItems()
                : Collections.emptyList();
    }

    /**
     * The kind of value a field takes: refbill (user, org for references to users or departments), number, date,
     * combo (combo-multi for several options), image, text, or unknown.
     */
    public static String getDataType(IDataEntityProperty prop) {
        if (prop instanceof INoCodeRefBillProp || prop instanceof BasedataProp) {
            String ref = prop instanceof INoCodeRefBillProp
                    ? ((INoCodeRefBillProp) prop).getBillEntityId() : ((BasedataProp) prop).getBaseEntityId();
            return "bos_user".equals(ref) ? "user" : "bos_adminorg".equals(ref) ? "org" : "refbill";
        }
        if (prop instanceof DecimalProp) {
            return "number";
        }
        if (prop instanceof DateTimeProp) {
            return "date";
        }
        if (prop instanceof ComboProp) {
            return prop instanceof MulComboProp ? "combo-multi" : "combo";
        }
        if (prop instanceof NoCodeImageProp) {
            return "image";
        }
        return prop instanceof TextProp ? "text" : "unknown";
    }

    /** The most records a form may hold. */
    private static final int RECORD_LIMIT = 100000;

    /** The refusal of adding that many records to the form when it would then hold more than the limit, else "". */
    public static String checkRecordCount(String formId, int add) {
        int count = ORM.create().count("checkRecordCount", formId, null);
        if (count + add > RECORD_LIMIT) {
            return ResManager.loadKDString("表单记录数量已达上限%s，不能再新增%s条记录", "NcEntityTypeUtil_2", "bos-nocode-service", RECORD_LIMIT, add);
        }
        return "";
    }

    /** As {@link #getDataEntityType}, when the form exists and is a bill; else null. */
    public static BillEntityType getMainEntityType(String formId) {
        String number = formId == null ? null : getRealBillEntityNumber(formId);
        MainEntityType type = number == null || !EntityMetadataCache.exists(number) ? null : EntityMetadataCache.getDataEntityType(number);
        return type instanceof BillEntityType ? (BillEntityType) type : null;
    }

    /** The key and the fields of the form's main entity (not its entries), comma-joined; null for no form. */
    public static String getSelectPropertiesIncludePkId(String formId) {
        MainEntityType type = getMainEntityType(formId);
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
    public static Object convertPKValueType(EntityType type, Object pk) {
        if (pk == null || type == null || pk instanceof Long) {
            return pk;
        }
        String text = pk.toString().trim();
        Class<?> keyType = type.getPrimaryKey() == null ? String.class : type.getPrimaryKey().getPropertyType();
        if (Long.class.equals(keyType) || long.class.equals(keyType)) {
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
