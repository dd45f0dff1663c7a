package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The API aliases of forms and fields (bos_nc_forminfo_alias: entityNumber, source, alias, type
 * "1" for a form's alias of its id, "0" for a field's alias of its number) and of process models
 * (bos_nc_wfinfo_alias), as the API doc sets them.
 */
public final class OpenApiAliasHelper {
    private static final String ALIAS_ENTITY = "bos_nc_forminfo_alias";
    private static final String FIELD_TYPE = "0";

    private OpenApiAliasHelper() {
    }

    /**
     * The rows with each key that is a field alias of the form replaced by the field's number, in
     * the same order; rows without aliases are returned as they are.
     */
    public static List<Map<String, Object>> replaceAlias2Field(String entityNumber, List<Map<String, Object>> rows) {
        return renameKeys(rows, getAlias2FieldSource(entityNumber));
    }

    /** The field aliases of the form: alias to field number. */
    public static Map<String, String> getAlias2FieldSource(String entityNumber) {
        Map<String, String> alias2Field = new HashMap<>();
        QFilter filter = new QFilter("entityNumber", "=", entityNumber).and(new QFilter("type", "=", FIELD_TYPE));
        for (DynamicObject alias : QueryServiceHelper.query(ALIAS_ENTITY, "source,alias", new QFilter[]{filter})) {
            alias2Field.put(alias.getString("alias"), alias.getString("source"));
        }
        return alias2Field;
    }

    /**
     * The rows with each key that is a field of the form with an alias replaced by the alias, in the
     * same order; rows without aliases are returned as they are.
     */
    public static List<Map<String, Object>> replaceField2Alias(String entityNumber, List<Map<String, Object>> rows) {
        Map<String, String> field2Alias = new HashMap<>();
        getAlias2FieldSource(entityNumber).forEach((alias, field) -> field2Alias.put(field, alias));
        return renameKeys(rows, field2Alias);
    }

    /** Copies of the rows, in order, with each key the map names replaced; the rows themselves when the map is empty. */
    private static List<Map<String, Object>> renameKeys(List<Map<String, Object>> rows, Map<String, String> names) {
        if (names.isEmpty()) {
            return rows;
        }
        List<Map<String, Object>> replaced = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Map<String, Object> copy = new LinkedHashMap<>();
            row.forEach((key, value) -> copy.put(names.getOrDefault(key, key), value));
            replaced.add(copy);
        }
        return replaced;
    }

    /**
     * The id of a process model given by its id or by its API alias (bos_nc_wfinfo_alias type "1",
     * source the model id); null when neither.
     */
    public static String getWfModelIdByWfModelAlias(Object idOrAlias) {
        if (idOrAlias == null) {
            return null;
        }
        String text = idOrAlias.toString().trim();
        QFilter filter = new QFilter("alias", "=", text).and(new QFilter("type", "=", "1"));
        DynamicObject alias = QueryServiceHelper.queryOne("bos_nc_wfinfo_alias", "source", new QFilter[]{filter});
        return alias != null ? alias.getString("source") : text.matches("\\d+") ? text : null;
    }
}
