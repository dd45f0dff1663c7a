package kd.bos.nocode.restapi.api.result;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The errors of one saved record, for one entity of it (the bill or one of its entries).
 */
public class RestApiSaveRowErrorData {

    private String entityKey;
    private Map<String, Object> keys;
    private Set<String> rowMsg;

    public RestApiSaveRowErrorData() {
        this(null, null, null);
    }

    /**
     * @param entityKey the entity the errors belong to
     * @param keys      values that identify the row within the entity; may be empty
     * @param rowMsg    the messages; copied
     */
    public RestApiSaveRowErrorData(String entityKey, Map<String, Object> keys, Set<String> rowMsg) {
        this.entityKey = entityKey;
        this.keys = keys == null ? new HashMap<>() : keys;
        this.rowMsg = rowMsg == null ? new LinkedHashSet<>() : new LinkedHashSet<>(rowMsg);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    /** The messages; never null, and may be added to. */
    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg == null ? new LinkedHashSet<>() : new LinkedHashSet<>(rowMsg);
    }
}
