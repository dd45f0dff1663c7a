/* Stand-in for the hosting platform: the metadata store: designs in t_meta_formdesign / t_meta_entitydesign, runtime rows in T_META_ENTITY. */
package kd.bos.metadata.dao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.LinkedHashSet;

public final class MetadataDao {
    private static final String FORM_META = "bos_formmeta";
    private static final String ENTITY_META = "bos_entitymeta";

    static {
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS T_META_ENTITY (fnumber VARCHAR, fkey VARCHAR, ftype INT, fdata VARCHAR, PRIMARY KEY (fnumber, fkey, ftype))");
    }

    private MetadataDao() {
    }

    private static String text(Object data) {
        return JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(String json) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
    }

    /** Stores a form's design and, for a form with entities, builds and registers its runtime entity type. */
    public static void save(FormMetadata form) {
        String id = form.getId();
        String number = form.getKey() == null ? id : form.getKey();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, FORM_META);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(FORM_META);
            row.set("id", id);
        }
        row.set("enabled", !Boolean.FALSE.equals(form.toDesignMap().get("Enabled")));
        row.set("number", number);
        row.set("name", form.getName() == null ? number : form.getName());
        row.set("bizappid", form.getBizappId());
        row.set("modeltype", form.getModelType());
        row.set("parentid", form.getParentId());
        row.set("data", text(form.toDesignMap()));
        EntityMetadata entity = form.getEntityMetadata();
        if (entity != null && !entity.getItems().isEmpty()) {
            row.set("istemplate", entity.getRootEntity().isTemplate());
            DynamicObject entityRow = BusinessDataServiceHelper.loadSingle(id, ENTITY_META);
            if (entityRow == null) {
                entityRow = BusinessDataServiceHelper.newDynamicObject(ENTITY_META);
                entityRow.set("id", id);
                entityRow.set("enabled", true);
            }
            entityRow.set("number", number);
            entityRow.set("bizappid", form.getBizappId());
            entityRow.set("data", text(entity.toDesignMap()));
            SaveServiceHelper.save(new DynamicObject[]{entityRow});
            deploy(number, entity, !"DynamicFormModel".equals(form.getModelType()));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Builds the runtime type, creates its tables (a custom page, DynamicFormModel, has none) and writes its runtime rows in T_META_ENTITY: its own
     * (fkey = number: refBillInfos = field key -> referenced form, isSoftDeleted kept) and one per form its
     * fields reference (an item whose design names another form in BillEntityIdEx), keyed by that form.
     */
    private static void deploy(String number, EntityMetadata entity, boolean withTables) {
        MainEntityType type = entity.buildEntityType(number);
        EntityMetadataCache.register(type);
        if (withTables) {
            EntityStore.get().ensureTables(type);
        }
        int kind = RuntimeMetaType.NOCODE.getValue();
        Map<String, Object> old = map(DB.query(DBRoute.meta, "SELECT fdata FROM T_META_ENTITY WHERE fnumber = ? AND fkey = ? AND ftype = ?",
                new Object[]{number, number, kind}, rs -> rs.next() ? rs.getString(1) : null));
        Map<String, String> refs = new LinkedHashMap<>();
        entity.getItems().forEach(i -> {
            Object ref = i.toDesignMap().get("BillEntityIdEx");
            if (ref != null && !ref.toString().isEmpty() && !ref.toString().equals(number)) {
                refs.put(i.getKey(), ref.toString());
            }
        });
        Map<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("number", number);
        runtime.put("isSoftDeleted", old != null && Boolean.TRUE.equals(old.get("isSoftDeleted")));
        runtime.put("refBillInfos", refs);
        DB.execute(DBRoute.meta, "DELETE FROM T_META_ENTITY WHERE fnumber = ? AND ftype = ?", new Object[]{number, kind});
        DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITY (fnumber, fkey, ftype, fdata) VALUES (?, ?, ?, ?)",
                new Object[]{number, number, kind, text(runtime)});
        for (String ref : new LinkedHashSet<>(refs.values())) {
            Map<String, Object> refRow = new LinkedHashMap<>();
            refRow.put("number", number);
            refRow.put("refFormId", ref);
            refRow.put("keys", refs.entrySet().stream().filter(e -> ref.equals(e.getValue())).map(Map.Entry::getKey).toArray());
            DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITY (fnumber, fkey, ftype, fdata) VALUES (?, ?, ?, ?)",
                    new Object[]{number, ref, kind, text(refRow)});
        }
    }

    /** The designer JSON {id, formmeta, entitymeta} of a form, or null. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        FormMetadata form = (FormMetadata) readMeta(id, MetaCategory.Form);
        if (form == null) {
            return null;
        }
        Map<String, Object> content = form.buildDesignMeta(null);
        content.put("modelType", form.getModelType());
        return content;
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return loadDesignerMetadata(id);
    }

    /** A stored design: a form with its entity metadata, or an entity metadata; null when there is none. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        DynamicObject entityRow = BusinessDataServiceHelper.loadSingle(id, ENTITY_META);
        Map<String, Object> entityMap = entityRow == null ? null : map(entityRow.getString("data"));
        if (category == MetaCategory.Entity) {
            return entityMap == null ? null : EntityMetadata.fromDesignMap(entityMap);
        }
        DynamicObject formRow = BusinessDataServiceHelper.loadSingle(id, FORM_META);
        if (formRow == null) {
            return null;
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("formmeta", map(formRow.getString("data")));
        content.put("entitymeta", entityMap);
        return FormMetadata.fromContent(content);
    }

    /** The id of the form or entity design with the given number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String entity = category == MetaCategory.Entity ? ENTITY_META : FORM_META;
        List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{new QFilter("number", "=", number)}, null, 1);
        return ids.isEmpty() ? null : String.valueOf(ids.get(0));
    }

    /** Removes a form's design, its runtime rows and its runtime type; its records' tables stay. */
    public static void delete(String id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, FORM_META);
        String number = row == null ? id : row.getString("number");
        DeleteServiceHelper.delete(FORM_META, new QFilter[]{new QFilter("id", "=", id)});
        DeleteServiceHelper.delete(ENTITY_META, new QFilter[]{new QFilter("id", "=", id)});
        DB.execute(DBRoute.meta, "DELETE FROM T_META_ENTITY WHERE fnumber = ? AND ftype = ?", new Object[]{number, RuntimeMetaType.NOCODE.getValue()});
        EntityMetadataCache.remove(number);
    }

    /** Stores a form design given as designer JSON text into the app; returns the id of the form. */
    public static List<String> deployMetadata(String text, Object base, String bizAppId) {
        FormMetadata form = FormMetadata.fromContent(map(text));
        form.setBizappId(bizAppId);
        if (form.getEntityMetadata() != null) {
            form.getEntityMetadata().setBizappId(bizAppId);
        }
        save(form);
        return Collections.singletonList(form.getId());
    }

    /** Saves an app's design again, which rewrites its runtime menus. */
    public static void rebuildRuntimeAppMetaById(String appId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app != null) {
            AppMetaServiceHelper.save(app);
        }
    }

    /** Builds a form's runtime entity type anew from its stored design. */
    public static void rebuildRuntimeMetaById(String formId) {
        FormMetadata form = (FormMetadata) readMeta(formId, MetaCategory.Form);
        if (form != null && form.getEntityMetadata() != null && !form.getEntityMetadata().getItems().isEmpty()) {
            deploy(form.getKey() == null ? formId : form.getKey(), form.getEntityMetadata(), !"DynamicFormModel".equals(form.getModelType()));
        }
    }
}
