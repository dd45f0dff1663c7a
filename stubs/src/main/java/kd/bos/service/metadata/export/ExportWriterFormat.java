/* Stand-in for the hosting platform: the column layout of an export or import template of one entity. */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {
    /** The first column of the entity. */
    public int col;
    /** The field keys, in column order. */
    public List<String> fields = new ArrayList<>();
    /** The settings of each field (caption, input type, required...). */
    public Map<String, Map<String, Object>> properties = new HashMap<>();
    /** The columns a field spans, their captions and tips. */
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();
    private final String name;
    private final String displayName;
    private boolean exchangeNameAndMark;
    private boolean enableSetNull;
    private boolean splitSubEntries;
    private boolean forUpdateMultiLangFields;

    public ExportWriterFormat(String name, String displayName, int col) {
        this.name = name;
        this.displayName = displayName;
        this.col = col;
    }

    /** The entity's number. */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** True when headings show the fields' descriptions in place of their names. */
    public Boolean getExchangeNameAndMark() {
        return exchangeNameAndMark;
    }

    /** True when a cell may hold NULL to clear its field. */
    public boolean getEnableSetNull() {
        return enableSetNull;
    }

    public boolean getSplitSubEntries() {
        return splitSubEntries;
    }

    public boolean getForUpdateMultiLangFields() {
        return forUpdateMultiLangFields;
    }
}
