/* Stand-in for the hosting platform: what a role grants on one form: permission items and a data rule. */
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

public class EntityPerm {
    private String entityId;
    private String entityNumber;
    private Map<String, PermItem> permItemMap = new HashMap<>();
    private DataRule dataRule = new DataRule();

    public EntityPerm() {
    }

    public EntityPerm(String entityId, String entityNumber) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }

    public void setPermItemMap(Map<String, PermItem> permItemMap) {
        this.permItemMap = permItemMap;
    }

    public DataRule getDataRule() {
        return dataRule;
    }

    public void setDataRule(DataRule dataRule) {
        this.dataRule = dataRule;
    }
}
