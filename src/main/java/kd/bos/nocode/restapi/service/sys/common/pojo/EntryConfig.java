package kd.bos.nocode.restapi.service.sys.common.pojo;

/**
 * A column of a table in the API doc: its key in the rows, its caption, its field type and whether it
 * holds aliases the user may edit.
 */
public class EntryConfig {
    private final String key;
    private final String name;
    private final String type;
    private final boolean alias;

    public EntryConfig(String key, String name, String type) {
        this(key, name, type, false);
    }

    public EntryConfig(String key, String name, String type, boolean alias) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.alias = alias;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isAlias() {
        return alias;
    }
}
