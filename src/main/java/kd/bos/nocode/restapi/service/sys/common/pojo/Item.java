package kd.bos.nocode.restapi.service.sys.common.pojo;

import java.util.List;

/**
 * One item of an API doc section: a text, a display block or a table (its columns and rows). alias marks
 * an alias the user may edit; batchAlias a table whose aliases may be made all at once.
 */
public class Item {
    private final String id;
    private final String name;
    private final String type;
    private final List<EntryConfig> cols;
    private final Object value;
    private final boolean alias;
    private boolean batchAlias;

    public Item(String id, String name, String type, List<EntryConfig> cols, Object value) {
        this(id, name, type, cols, value, false);
    }

    public Item(String id, String name, String type, List<EntryConfig> cols, Object value, boolean alias) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.cols = cols;
        this.value = value;
        this.alias = alias;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<EntryConfig> getCols() {
        return cols;
    }

    public Object getValue() {
        return value;
    }

    public boolean isAlias() {
        return alias;
    }

    public boolean isBatchAlias() {
        return batchAlias;
    }

    public void setBatchAlias(boolean batchAlias) {
        this.batchAlias = batchAlias;
    }
}
