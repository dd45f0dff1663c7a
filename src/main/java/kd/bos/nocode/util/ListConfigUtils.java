package kd.bos.nocode.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list settings of a form: the fields a list shows, and the keys its saved settings
 * (statistics panel, page size) are kept under: an app, a form and a user, user 0 for the
 * settings made in the designer.
 */
public final class ListConfigUtils {

    private ListConfigUtils() {
    }

    /**
     * The fields a list of the form shows, as a new set the caller may change: the given fields
     * that the form has, in their order; with none given, every field of the form itself.
     */
    public static Set<String> sureSelectSet(String formId, List<String> fieldKeys) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        Set<String> select = new LinkedHashSet<>();
        for (String key : fieldKeys) {
            if (NcEntityTypeUtil.findProperty(type, key.trim()) != null) {
                select.add(key.trim());
            }
        }
        if (fieldKeys.isEmpty()) {
            getDirectFields(formId).forEach((name, prop) -> {
                if (!(prop.getParent() instanceof EntryType)) {
                    select.add(name);
                }
            });
        }
        return select;
    }

    /**
     * The fields of the form by name, in their order: its own and its entries' fields (an entry
     * field's parent is the entry's type); not the primary keys, nor the entries themselves.
     */
    public static Map<String, IDataEntityProperty> getDirectFields(String formId) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(NcEntityTypeUtil.getDataEntityType(formId), fields);
        return fields;
    }

    private static void addFields(EntityType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey()) {
                continue;
            }
            if (prop instanceof EntryProp) {
                addFields((EntityType) ((DynamicCollectionProperty) prop).getItemType(), fields);
            } else {
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
    }

    /** The conditions that find the settings of the list of an app's form kept for a user (0: the design). */
    public static QFilter[] getQFilters(String appId, String formId, long userId) {
        return new QFilter[]{new QFilter("appid", "=", appId), new QFilter("formid", "=", formId), new QFilter("userid", "=", userId)};
    }

    /** The user settings are kept for: 0 in the designer (env "design"), else the current user. */
    public static long getDBUserIdByEnv(String env) {
        return NoCodeEnvironmentEnum.DESIGN.getCode().equalsIgnoreCase(env) ? 0L : RequestContext.get().getCurrUserId();
    }

    /** Drops the rows (statistics settings) whose "fieldName" the form no longer has. */
    public static void clearNoExistField(String formId, List<Map<String, Object>> rows) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        rows.removeIf(row -> NcEntityTypeUtil.findProperty(type, String.valueOf(row.get("fieldName"))) == null);
    }

    /**
     * The list columns of a form, in field order: one {number, name} per top-level field of its main
     * entity (plain, reference and multi-select reference fields such as attachments; not the key, not entries). No list layouts are kept, so the
     * list shows every such field; name is the field's caption, else its number.
     */
    public static List<Map<String, Object>> getListItemConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<Map<String, Object>> items = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || !(prop instanceof DynamicSimpleProperty || prop instanceof BasedataProp || prop instanceof MulBasedataProp)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", prop.getName());
            DynamicProperty field = (DynamicProperty) prop;
            item.put("name", field.getDisplayName() == null ? prop.getName() : field.getDisplayName().getLocaleValue());
            items.add(item);
        }
        return items;
    }

    /** Sort rows [{number, isAsc | asc}] as an order-by text ("f1 asc,f2 desc"); null when there are none. */
    public static String buildOrderInfo(List<Map<String, Object>> orderBy) {
        if (orderBy == null || orderBy.isEmpty()) {
            return null;
        }
        return orderBy.stream().map(o -> o.get("number") + (Boolean.FALSE.equals(o.getOrDefault("isAsc", o.get("asc"))) ? " desc" : " asc"))
                .collect(Collectors.joining(","));
    }

    /**
     * The settings row (of a list settings entity) kept for the user on the app's form, else the one
     * kept in the designer (user 0); null when neither is kept.
     */
    public static DynamicObject loadForUser(String entity, String select, String appId, String formId, long userId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, select, getQFilters(appId, formId, userId));
        return row != null || userId == 0L ? row
                : BusinessDataServiceHelper.loadSingle(entity, select, getQFilters(appId, formId, 0L));
    }
}
