/* Stand-in for the hosting platform: a designed metadata (a form or its entities), kept as its designer JSON. */
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractMetadata extends AbstractElement {

    public String getBizappId() {
        return getText("BizappId");
    }

    public void setBizappId(String bizappId) {
        put("BizappId", bizappId);
    }

    public String getModelType() {
        return getText("ModelType");
    }

    public void setModelType(String modelType) {
        put("ModelType", modelType);
    }

    /** The designer JSON of this metadata: its own keys (no "_Type_") and its items' designs under "Items". */
    protected Map<String, Object> toDesignMap(List<? extends AbstractElement> items) {
        Map<String, Object> map = super.toDesignMap();
        map.remove(TYPE);
        List<Map<String, Object>> list = new ArrayList<>();
        items.forEach(i -> list.add(i.toDesignMap()));
        map.put("Items", list);
        return map;
    }

    /** Takes the keys of designer JSON but its "Items"; returns the designs of those items. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> putAllButItems(Map<String, Object> map) {
        map.forEach((k, v) -> {
            if (!"Items".equals(k)) {
                put(k, v);
            }
        });
        return (List<Map<String, Object>>) map.getOrDefault("Items", new ArrayList<>());
    }
}
