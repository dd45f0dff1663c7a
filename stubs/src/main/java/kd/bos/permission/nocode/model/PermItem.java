/* Stand-in for the hosting platform: a permission item a role grants on a form, with the fields it hides. */
package kd.bos.permission.nocode.model;

import java.util.HashSet;
import java.util.Set;

public class PermItem {
    private String id;
    private Set<String> noPermProperties = new HashSet<>();

    public PermItem() {
    }

    public PermItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getNoPermProperties() {
        return noPermProperties;
    }

    public void setNoPermProperties(Set<String> noPermProperties) {
        this.noPermProperties = noPermProperties;
    }
}
