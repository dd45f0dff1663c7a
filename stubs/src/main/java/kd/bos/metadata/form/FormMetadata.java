/* Stand-in for the hosting platform: a form's design: its layout items and its entity metadata. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public String getEntityId() {
        return getText("EntityId");
    }

    public void setEntityId(String entityId) {
        put("EntityId", entityId);
    }

    /** The designer JSON {id, formmeta, entitymeta} of this form. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", getId());
        content.put("formmeta", toDesignMap());
        if (entityMetadata != null) {
            content.put("entitymeta", entityMetadata.toDesignMap());
        }
        return content;
    }

    @Override
    public Map<String, Object> toDesignMap() {
        return toDesignMap(items);
    }

    @SuppressWarnings("unchecked")
    public static FormMetadata fromContent(Map<String, Object> content) {
        Map<String, Object> formMap = (Map<String, Object>) content.get("formmeta");
        FormMetadata form = new FormMetadata();
        for (Map<String, Object> item : form.putAllButItems(formMap)) {
            form.items.add((ControlAp<?>) fromDesignMap(item, ControlAp.class));
        }
        if (content.get("entitymeta") != null) {
            form.entityMetadata = EntityMetadata.fromDesignMap((Map<String, Object>) content.get("entitymeta"));
        }
        return form;
    }

    /** The layout item with that id, or null. */
    public ControlAp<?> getItem(String id) {
        return items.stream().filter(i -> id != null && id.equals(i.getId())).findFirst().orElse(null);
    }
}
