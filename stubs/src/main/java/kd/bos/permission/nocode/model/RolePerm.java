/* Stand-in for the hosting platform: a role with its users, orgs and form permissions, as saved. */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

public class RolePerm extends Role {
    private Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();
    private Set<Long> assignUserIds = new HashSet<>();
    private Set<Long> assignOrgIds = new HashSet<>();
    private final List<String> errors = new ArrayList<>();

    /** The permissions by form (entity number). */
    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }

    public void setEntityNumberPermMap(Map<String, EntityPerm> entityNumberPermMap) {
        this.entityNumberPermMap = entityNumberPermMap;
    }

    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public void setAssignUserIds(Set<Long> assignUserIds) {
        this.assignUserIds = assignUserIds;
    }

    public Set<Long> getAssignOrgIds() {
        return assignOrgIds;
    }

    public void setAssignOrgIds(Set<Long> assignOrgIds) {
        this.assignOrgIds = assignOrgIds;
    }

    /** What kept the last save from storing the role. */
    @JSONField(serialize = false)
    public List<String> getErrors() {
        return errors;
    }
}
