/*
 * Builds, copies and saves the designer JSON of no-code forms on top of DesignerData. A new design
 * is either built from scratch, with a main entity carrying creator and modification fields, or
 * deep-copied from another form and renamed. The overriding save runs the base save and, only when
 * that succeeds, rewrites this form's bos_nc_reftable rows and refreshes the table metas of forms
 * that point at it. The two flags are instance state: the three-argument save overwrites
 * syncTableMetas for every later save on the same object, including the one addFields2RootPrepend
 * makes.
 */
package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.stream.Collectors;
import kd.bos.nocode.util.TableMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The no-code form designer's data: blank and copied designs, saving them, and adding fields to a saved form.
 */
public class NoCodeDesignerData extends DesignerData {
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String TYPE = "_Type_";
    private static final String REF_TABLE = "bos_nc_reftable";

    /**
     * Off by default, so save leaves the reference-table rows alone until this is set.
     */
    private boolean saveTableMetas;
    /**
     * On by default; the three-argument save overwrites it, and the new value sticks for later
     * saves on this object.
     */
    private boolean syncTableMetas = true;

    public void setSaveTableMetas(boolean saveTableMetas) {
        this.saveTableMetas = saveTableMetas;
    }

    public void setSyncTableMetas(boolean syncTableMetas) {
        this.syncTableMetas = syncTableMetas;
    }

    /**
     * Builds one designer item as an ordered map; passing a null parentId leaves ParentId out, as
     * for a root item.
     */
    private static Map<String, Object> item(String type, String id, String key, String name, String parentId) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(TYPE, type);
        item.put("Id", id);
        item.put("Key", key);
        item.put("Name", new LocaleString(name));
        if (parentId != null) {
            item.put("ParentId", parentId);
        }
        return item;
    }

    /**
     * The designer JSON of a new form: {id, isNew, formmeta, entitymeta}. params: id (the form number), name,
     * bizappid, modelType, enabled; with isCopy, srcFormId names the form whose design is copied.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createBlankModel(Map<String, Object> params) {
        String id = (String) params.get("id");
        String name = (String) params.get("name");
        Map<String, Object> content;
        // Only a real Boolean true copies; a missing isCopy or a string "true" builds a blank
        // form.
        if (Boolean.TRUE.equals(params.get("isCopy"))) {
            Map<String, Object> source = MetadataDao.loadDesignerMetadata((String) params.get("srcFormId"));
            // Round-tripping through JSON text gives a new map tree, so renaming keys below does
            // not touch the loaded source; OrderedField keeps the key order.
            content = JSON.parseObject(JSON.toJSONString(source), LinkedHashMap.class, Feature.OrderedField);
            Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
            if (entityMeta != null) {
                entityMeta.put("Key", id);
                // The first entity item is taken as the root and gets the new key and name; its Id
                // is kept, so the copied children's ParentId still match it.
                Map<String, Object> root = ((List<Map<String, Object>>) entityMeta.get(ITEMS)).get(0);
                root.put("Key", id);
                root.put("Name", new LocaleString(name));
            }
        } else {
            content = new LinkedHashMap<>();
            Map<String, Object> formMeta = new LinkedHashMap<>();
            List<Map<String, Object>> formItems = new ArrayList<>();
            // A blank form's layout starts with only its own FormAp, whose Id and Key are the form
            // number.
            Map<String, Object> formAp = item("FormAp", id, id, name, null);
            formAp.put("Setting", "");
            formItems.add(formAp);
            formMeta.put(ITEMS, formItems);
            content.put(FORM_META, formMeta);
            // A DynamicFormModel is a custom page, which gets a bare main entity without table or
            // system fields.
            content.put(ENTITY_META, blankEntity(id, name, "DynamicFormModel".equals(params.get("modelType"))));
        }
        // These apply to both branches, so a copy takes the new form's id, app, model type and
        // parent in place of the source's.
        content.put("id", id);
        content.put("isNew", true);
        Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
        formMeta.put("Id", id);
        formMeta.put("Key", id);
        formMeta.put("Name", new LocaleString(name));
        formMeta.put("EntityId", id);
        formMeta.put("BizappId", params.get("bizappid"));
        formMeta.put("ModelType", params.get("modelType"));
        formMeta.put("ParentId", params.get("parentId"));
        // Enabled unless the caller passes Boolean.FALSE; a missing enabled value means true.
        formMeta.put("Enabled", !Boolean.FALSE.equals(params.get("enabled")));
        Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
        // A copied source without entitymeta stays without one.
        if (entityMeta != null) {
            entityMeta.put("Id", id);
            entityMeta.put("BizappId", params.get("bizappid"));
        }
        return content;
    }

    /**
     * The main entity with the fields every no-code record has: creator, creation time, modifier, modification
     * time; a custom page's is a plain main entity, without table or fields.
     */
    private static Map<String, Object> blankEntity(String id, String name, boolean page) {
        // Each system field's Id is the form number plus a suffix, e.g. form abc gives
        // abc_creator, and its ParentId is the root item's Id, abc.
        Map<String, Object> entityMeta = new LinkedHashMap<>();
        entityMeta.put("Key", id);
        List<Map<String, Object>> items = new ArrayList<>();
        entityMeta.put(ITEMS, items);
        if (page) {
            items.add(item("MainEntity", id, id, name, null));
            return entityMeta;
        }
        Map<String, Object> root = item("BillEntity", id, id, name, null);
        // The table name is t_nc_ plus the form number, e.g. t_nc_abc.
        root.put("TableName", "t_nc_" + id);
        items.add(root);
        items.add(item("NoCodeCreatorField", id + "_creator", "creator", "创建人", id));
        items.add(item("NoCodeCreateDateField", id + "_createtime", "createtime", "创建时间", id));
        items.add(item("NoCodeModifierField", id + "_modifier", "modifier", "修改人", id));
        items.add(item("NoCodeModifyDateField", id + "_modifytime", "modifytime", "修改时间", id));
        return entityMeta;
    }

    /** Saves a design; a template's design is saved as a template form. */
    public Map<String, Object> save(Map<String, Object> content, boolean fromTemplate, boolean syncTableMetas) {
        if (fromTemplate) {
            // The flag is carried inside the content handed to the base save.
            content.put("fromTemplate", true);
        }
        // This assignment outlives the call, so later saves on this object use the same value.
        this.syncTableMetas = syncTableMetas;
        return save(content);
    }

    /** The design of a template form, as a form with the given number. */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String number) {
        FormMetadata form = (FormMetadata) convertTo(content, "NoCodeModel");
        form.setId(number);
        form.setKey(number);
        form.setEntityId(number);
        EntityMetadata entity = form.getEntityMetadata();
        if (entity != null) {
            // The old root id is read before renaming so that items whose ParentId pointed at it
            // can follow to the new id; items under other parents are left alone.
            String oldRootId = entity.getRootEntity().getId();
            entity.setId(number);
            entity.setKey(number);
            entity.getRootEntity().setKey(number);
            entity.getRootEntity().setId(number);
            // The template's table follows the same t_nc_ naming as blankEntity.
            entity.getRootEntity().setTableName("t_nc_" + number);
            entity.getItems().stream().filter(i -> oldRootId != null && oldRootId.equals(i.getParentId()))
                    .forEach(i -> i.setParentId(number));
        }
        return form;
    }

    /**
     * Adds fields, with their layout controls, to the front of a saved form's main entity and saves it.
     * Returns the error of the save, or null.
     */
    public String addFields2RootPrepend(String formId, Map<Field<?>, FieldAp> fields) {
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (form == null || form.getEntityMetadata() == null) {
            // A missing form or one without an entity returns this message and saves nothing.
            return String.format("表单 %s 不存在", formId);
        }
        EntityMetadata entity = form.getEntityMetadata();
        String rootId = entity.getRootEntity().getId();
        // Index 0 of the entity items is taken as the root, so fields go in from index 1 in the
        // map's iteration order: with A then B, the list becomes root, A, B, old fields.
        int at = 1;
        // Layout controls go after the first form item, or at index 0 when the form has none.
        int apAt = form.getItems().isEmpty() ? 0 : 1;
        for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
            // Each field is attached to the root entity whatever ParentId it had.
            entry.getKey().setParentId(rootId);
            entity.getItems().add(at++, entry.getKey());
            // A field with a null FieldAp is added without a layout control and does not advance
            // apAt.
            if (entry.getValue() != null) {
                form.getItems().add(apAt++, entry.getValue());
            }
        }
        // This goes through the overriding save, so this object's reference-table and sync flags
        // apply.
        Map<String, Object> result = save(form.buildDesignMeta(null));
        // Any result whose success is not Boolean.TRUE returns its message, which may itself be
        // null.
        return Boolean.TRUE.equals(result.get("success")) ? null : (String) result.get("message");
    }

    /** Enables a form that was created disabled. */
    public void enableForm(String appId, String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta");
        // Only a form of the given app is enabled; a missing form or another app's is skipped
        // silently. appId must be non-null, since equals is called on it.
        if (form != null && appId.equals(form.getString("bizappid"))) {
            form.set("enabled", true);
            SaveServiceHelper.save(new DynamicObject[]{form});
        }
    }

    /**
     * Saves a design (see DesignerData.save). Then, with saveTableMetas, records the forms its
     * reference tables (NoCodeRefBillTable) point at (bos_nc_reftable); with syncTableMetas, refreshes
     * the table metas of the forms that point at this one.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        // The base save runs first; the reference-table work below happens only when it succeeds.
        Map<String, Object> result = super.save(content);
        // content must carry formmeta, since its Id is read before the success check.
        String formId = (String) ((Map<String, Object>) content.get(FORM_META)).get("Id");
        if (!Boolean.TRUE.equals(result.get("success"))) {
            return result;
        }
        if (saveTableMetas) {
            // The form's old rows are deleted first, so re-saving does not duplicate them and a
            // design with no reference tables leaves none.
            DeleteServiceHelper.delete(REF_TABLE, new QFilter[]{new QFilter("formid", "=", formId)});
            Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
            List<DynamicObject> relations = new ArrayList<>();
            for (Map<String, Object> item : entityMeta == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) entityMeta.get(ITEMS)) {
                Object ref = item.get("BillEntityIdEx");
                // Only NoCodeRefBillTable items with a non-empty BillEntityIdEx become rows, one
                // per item, so two such tables pointing at one form give two rows.
                if ("NoCodeRefBillTable".equals(item.get(TYPE)) && ref != null && !ref.toString().isEmpty()) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(REF_TABLE);
                    relation.set("formid", formId);
                    relation.set("refformid", ref.toString());
                    relations.add(relation);
                }
            }
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
        if (syncTableMetas) {
            // Finds the forms whose reference tables point at this one; distinct drops repeats
            // when a form has several such tables.
            List<String> referencing = QueryServiceHelper.query(REF_TABLE, "formid", new QFilter[]{new QFilter("refformid", "=", formId)})
                    .stream().map(r -> r.getString("formid")).distinct().collect(Collectors.toList());
            TableMetaUtils.updateTableMetas(referencing, formId);
        }
        return result;
    }
}
