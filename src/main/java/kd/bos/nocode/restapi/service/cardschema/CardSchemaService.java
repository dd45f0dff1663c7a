package kd.bos.nocode.restapi.service.cardschema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.CardRefHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The card views (dashboards) of users, bos_nocode_cardschema {name, creater, userid, active}; the cards of a
 * view and their places are bos_nocode_cardcontainer rows with its schemaid. A user sees and changes the views
 * he made, and one of them is his active view.
 */
public final class CardSchemaService {
    private static final String SCHEMA = "bos_nocode_cardschema";
    private static final String CONTAINER = "bos_nocode_cardcontainer";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";
    private static final String USER_ID = "userid";
    private static final String ACTIVE = "active";
    private static final String NAME = "name";

    private CardSchemaService() {
    }

    public static CardSchemaService create() {
        return new CardSchemaService();
    }

    /** Adds a view {name} of the current user; it becomes his active view. */
    public DynamicObject addCardSchema(Map<String, Object> data) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
        schema.set(NAME, name(data.get(NAME)));
        schema.set("creater", userId);
        schema.set(USER_ID, userId);
        SaveServiceHelper.save(new DynamicObject[]{schema});
        activate(userId, (Long) schema.getPkValue());
        return schema;
    }

    /** Renames a view {id, name} of the current user. */
    public DynamicObject updateCardSchema(Map<String, Object> data) {
        DynamicObject schema = editable((String) data.get("id"));
        schema.set(NAME, name(data.get(NAME)));
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema;
    }

    /** Copies a view {copySchemaId[, name]} of the current user with its cards and their places; the copy becomes active. */
    public DynamicObject copyCardSchema(Map<String, Object> data) {
        DynamicObject source = editable((String) data.get("copySchemaId"));
        Map<String, Object> named = new LinkedHashMap<>(data);
        if (StringUtils.isBlank((String) named.get(NAME))) {
            named.put(NAME, source.getString(NAME) + ResManager.loadKDString("-副本", "CardSchemaService_0", BOS_NOCODE_SERVICE));
        }
        DynamicObject copy = addCardSchema(named);
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> places = new ArrayList<>();
        for (DynamicObject place : BusinessDataServiceHelper.load(CONTAINER, "cardid,x,y,w,h", bySchema(source.getPkValue()))) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CONTAINER);
            for (String field : new String[]{"cardid", "x", "y", "w", "h"}) {
                row.set(field, place.get(field));
            }
            row.set("schemaid", copy.getPkValue());
            places.add(row);
            CardRefHelper.saveStartPageRef(userId, (Long) copy.getPkValue(), place.getLong("cardid"));
        }
        SaveServiceHelper.save(places.toArray(new DynamicObject[0]));
        return copy;
    }

    /** The user's views {id, name, active}, oldest first. */
    public List<Map<String, Object>> getCardSchemas(long userId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject schema : BusinessDataServiceHelper.load(SCHEMA, "id,name,active", byUser(userId), "createdate")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(schema.getPkValue()));
            row.put(NAME, schema.getString(NAME));
            row.put(ACTIVE, schema.getBoolean(ACTIVE));
            rows.add(row);
        }
        return rows;
    }

    /** Deletes a view with its cards' places and start-page references. */
    public void deleteCardSchema(Long pk) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(pk, SCHEMA);
        for (DynamicObject place : BusinessDataServiceHelper.load(CONTAINER, "cardid", bySchema(pk))) {
            CardRefHelper.deleteStartPageRef(schema.getLong(USER_ID), pk, place.getLong("cardid"));
        }
        DeleteServiceHelper.delete(CONTAINER, bySchema(pk));
        DeleteServiceHelper.delete(SCHEMA, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /** The user's active view, or -1 when he has none. */
    public long getActiveSchemaId(long userId) {
        DynamicObject active = BusinessDataServiceHelper.loadSingle(SCHEMA, "id",
                new QFilter[]{new QFilter(USER_ID, "=", userId), new QFilter(ACTIVE, "=", true)});
        return active == null ? -1L : (Long) active.getPkValue();
    }

    /** True when the user made the view. */
    public boolean canEdit(long userId, long schemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, SCHEMA);
        return schema != null && schema.getDynamicObject("creater") != null && schema.getDynamicObject("creater").getLong("id") == userId;
    }

    /** Makes the view the user's active one; a view that is not his changes nothing. */
    public void activate(long userId, long schemaId) {
        if (!canEdit(userId, schemaId)) {
            return;
        }
        DynamicObject[] schemas = BusinessDataServiceHelper.load(SCHEMA, "id,active", byUser(userId));
        for (DynamicObject schema : schemas) {
            schema.set(ACTIVE, ((Long) schema.getPkValue()) == schemaId);
        }
        SaveServiceHelper.save(schemas);
    }

    private static QFilter[] byUser(long userId) {
        return new QFilter[]{new QFilter(USER_ID, "=", userId)};
    }

    private static QFilter[] bySchema(Object schemaId) {
        return new QFilter[]{new QFilter("schemaid", "=", schemaId)};
    }

    private static String name(Object name) {
        if (!(name instanceof String) || StringUtils.isBlank((String) name)) {
            throw new RestApiException(ResManager.loadKDString("视图名称不能为空", "CardSchemaService_1", BOS_NOCODE_SERVICE));
        }
        return (String) name;
    }

    /** The view with the key, which the current user must have made. */
    private DynamicObject editable(String id) {
        DynamicObject schema = StringUtils.isNumeric(id) ? BusinessDataServiceHelper.loadSingle(Long.valueOf(id), SCHEMA) : null;
        if (schema == null) {
            throw new RestApiException(ResManager.loadKDString("视图不存在：%s", "CardSchemaService_2", BOS_NOCODE_SERVICE, id));
        }
        if (!canEdit(RequestContext.get().getCurrUserId(), (Long) schema.getPkValue())) {
            throw new RestApiException(ResManager.loadKDString("仅允许创建人修改该视图", "CardSchemaService_3", BOS_NOCODE_SERVICE));
        }
        return schema;
    }
}
