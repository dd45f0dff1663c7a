/* Stand-in for the hosting platform: the columns of an import sheet mapped to the fields of an entity, and the reading of data rows. */
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.impt.SheetHandler;

public class ImportEntityMapping {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy年MM月dd日"};
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    /**
     * The mapping of a sheet whose key row names the fields of the entity's main part; keys that name no
     * such field are left out. A caption starting with "*" marks a required column.
     */
    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> names, Map<Integer, String> keys) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        keys.forEach((col, key) -> {
            IDataEntityProperty prop = type.getProperties().get(key.trim());
            if (prop != null) {
                String name = names == null || names.get(col) == null ? "" : names.get(col).trim();
                boolean must = name.startsWith("*") || prop instanceof FieldProp && ((FieldProp) prop).isMustInput();
                name = name.replaceFirst("^\\*", "");
                mapping.cols.put(key.trim(), new ColInfo(col, prop, name.isEmpty() ? prop.getDisplayName().toString() : name, must));
            }
        });
        return mapping;
    }

    /** The mapped columns by field key. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** True when the row holds no value in a mapped column. */
    public boolean isEntityEmpty(Map<Integer, String> row) {
        return cols.values().stream().allMatch(c -> blank(row.get(c.col)));
    }

    /**
     * Puts the values of the row's mapped columns into the bill's data: numbers as BigDecimal, dates as Date,
     * the rest as text. The errors of values that are not of the field's kind.
     */
    public List<String> push(SheetHandler.ParsedRow prev, SheetHandler.ParsedRow cur, JSONObject data) {
        List<String> errors = new ArrayList<>();
        cols.forEach((key, col) -> {
            String text = cur.get(col.col);
            if (blank(text)) {
                return;
            }
            text = text.trim();
            Object value = text;
            if (col.prop instanceof DecimalProp || col.prop instanceof IntegerProp) {
                try {
                    value = new BigDecimal(text);
                } catch (NumberFormatException e) {
                    value = null;
                }
            } else if (col.prop instanceof DateTimeProp) {
                value = date(text.replaceAll("\\s+", " "));
            }
            if (value == null) {
                errors.add(String.format("%s的值“%s”格式不正确", col.displayName, text));
            } else {
                data.put(key, value);
            }
        });
        return errors;
    }

    private static Date date(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** A mapped column: its index, field and caption, and whether it is required. */
    public static class ColInfo {
        private final int col;
        private final IDataEntityProperty prop;
        private final String displayName;
        private final boolean mustInput;

        ColInfo(int col, IDataEntityProperty prop, String displayName, boolean mustInput) {
            this.col = col;
            this.prop = prop;
            this.displayName = displayName;
            this.mustInput = mustInput;
        }

        public int getCol() {
            return col;
        }

        public IDataEntityProperty getProperty() {
            return prop;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isMustInput() {
            return mustInput;
        }
    }
}
