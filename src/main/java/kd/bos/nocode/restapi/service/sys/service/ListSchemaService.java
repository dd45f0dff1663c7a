package kd.bos.nocode.restapi.service.sys.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The list views of users: a view of a form's list has a name, a filter in the REST filter language
 * that narrows the list, an order and the rest of its settings (columns...) as it was given. A view
 * belongs to the user who made it (bos_nocode_listschema); the order of a user's views of a form
 * is kept apart (bos_nocode_userschema: formId, userId, schemaId, index).
 */
public class ListSchemaService {
    public static final String ENTITY = "bos_nocode_listschema";
    public static final String USER_SCHEMA = "bos_nocode_userschema";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";
    /** The keys of a view kept in their own fields; the others go into its config. */
    private static final Set<String> FIELDS = Set.of("id", "name", "formId", "appId", "filter", "orderBy", "copySchemaId");

    public static ListSchemaService create() {
        return new ListSchemaService();
    }

    /** Adds a view of the current user {name, formId, appId, filter, orderBy, ...}, last among his views of the form. */
    public DynamicObject add(Map<String, Object> data) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        schema.set("userid", RequestContext.get().getCurrUserId());
        schema.set("createdate", new Date());
        schema.set("config", "{}");
        return saveNew(schema, data);
    }

    /** Adds a view of the current user as a copy of the view copySchemaId, with the given values changed. */
    public DynamicObject copy(Map<String, Object> data) {
        DynamicObject source = load(String.valueOf(data.get("copySchemaId")));
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : new String[]{"formid", "appid", "filter", "orderby", "config"}) {
            schema.set(field, source.get(field));
        }
        schema.set("name", source.getString("name") + ResManager.loadKDString("-副本", "ListSchemaService_0", BOS_NOCODE_SERVICE));
        schema.set("userid", RequestContext.get().getCurrUserId());
        schema.set("createdate", new Date());
        return saveNew(schema, data);
    }

    /** Changes the given values of the current user's view id. */
    public DynamicObject update(Map<String, Object> data) {
        DynamicObject schema = own(load(String.valueOf(data.get("id"))));
        apply(schema, data);
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema;
    }

    /** The user's views of the form in his order: {id, name, formId, appId, filter, orderBy, index, ...config}. */
    public List<Map<String, Object>> get(long userId, String formId) {
        QFilter[] filters = {new QFilter("userId", "=", userId), new QFilter("formId", "=", formId)};
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load(USER_SCHEMA, "schemaId,index", filters, "index")) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(order.getLong("schemaId"), ENTITY);
            if (schema != null) {
                Map<String, Object> row = new LinkedHashMap<>(JSON.parseObject(schema.getString("config")));
                row.put("id", String.valueOf(schema.getPkValue()));
                row.put("name", schema.getString("name"));
                row.put("formId", schema.getString("formid"));
                row.put("appId", schema.getString("appid"));
                row.put("filter", schema.getString("filter"));
                row.put("orderBy", schema.getString("orderby"));
                row.put("index", order.getInt("index"));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Deletes the current user's view. */
    public void delete(Long pk) {
        own(load(String.valueOf(pk)));
        DeleteServiceHelper.delete(USER_SCHEMA, new QFilter[]{new QFilter("schemaId", "=", pk)});
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * The conditions of the view's filter on its form.
     *
     * @throws RestApiException when there is no such view
     */
    public QFilter[] getSchemaFilters(long schemaId) {
        DynamicObject schema = load(String.valueOf(schemaId));
        return FilterUtil.getQFilters(schema.getString("formid"), schema.getString("filter"), null);
    }

    private DynamicObject saveNew(DynamicObject schema, Map<String, Object> data) {
        apply(schema, data);
        SaveServiceHelper.save(new DynamicObject[]{schema});
        long userId = schema.getLong("userid");
        String formId = schema.getString("formid");
        QFilter[] mine = {new QFilter("userId", "=", userId), new QFilter("formId", "=", formId)};
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(USER_SCHEMA);
        order.set("formId", formId);
        order.set("userId", userId);
        order.set("schemaId", schema.getPkValue());
        int index = 0;
        for (DynamicObject other : BusinessDataServiceHelper.load(USER_SCHEMA, "index", mine)) {
            index = Math.max(index, other.getInt("index") + 1);
        }
        order.set("index", index);
        SaveServiceHelper.save(new DynamicObject[]{order});
        return schema;
    }

    /** Sets the given values; the name is required, the filter must read on the form. */
    private static void apply(DynamicObject schema, Map<String, Object> data) {
        JSONObject config = JSON.parseObject(schema.getString("config"));
        data.forEach((key, value) -> {
            if (!FIELDS.contains(key)) {
                config.put(key, value);
            }
        });
        schema.set("config", config.toJSONString());
        set(schema, "name", data.get("name"));
        set(schema, "formid", data.get("formId"));
        set(schema, "appid", data.get("appId"));
        set(schema, "filter", data.get("filter"));
        set(schema, "orderby", data.get("orderBy"));
        if (StringUtils.isBlank(schema.getString("name"))) {
            throw new RestApiException(ResManager.loadKDString("视图名称不能为空", "ListSchemaService_1", BOS_NOCODE_SERVICE));
        }
        String formId = schema.getString("formid");
        NcEntityTypeUtil.getDataEntityType(formId);
        FilterUtil.getQFilters(formId, schema.getString("filter"), null);
    }

    private static void set(DynamicObject schema, String field, Object value) {
        if (value != null) {
            schema.set(field, String.valueOf(value));
        }
    }

    private static DynamicObject load(String id) {
        DynamicObject schema = id.matches("\\d+") ? BusinessDataServiceHelper.loadSingle(Long.valueOf(id), ENTITY) : null;
        if (schema == null) {
            throw new RestApiException(ResManager.loadKDString("列表视图%s不存在", "ListSchemaService_2", BOS_NOCODE_SERVICE, id));
        }
        return schema;
    }

    /** The view, when it is the current user's. */
    private static DynamicObject own(DynamicObject schema) {
        if (schema.getLong("userid") != RequestContext.get().getCurrUserId()) {
            throw new RestApiException(ResManager.loadKDString("只能修改自己的列表视图", "ListSchemaService_3", BOS_NOCODE_SERVICE));
        }
        return schema;
    }
}
