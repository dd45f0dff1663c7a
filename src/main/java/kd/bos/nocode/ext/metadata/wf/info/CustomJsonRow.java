package kd.bos.nocode.ext.metadata.wf.info;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * A row of the JSON a custom-JSON node builds: a key and its value (a constant or a variable), or
 * its children (an object). A variable of a multi-valued reference with children is a loop: an array
 * with one object of the children per referenced record (the children come one group per record).
 * The quotes and the separator of a value may be set; a value that renders as nothing is null.
 */
public class CustomJsonRow {
    private String name;
    private ParamValue value;
    private List<CustomJsonRow> children;
    private boolean lastOne;
    private String valueLeftQuote;
    private String valueRightQuote;
    private String valueSeparator;

    /** The row as JSON text ("key":value), followed by the separator unless it is the last of its list. */
    public String buildJsonString(String separator) {
        StringBuilder sb = new StringBuilder();
        if (name != null && !name.isEmpty()) {
            sb.append(JSON.toJSONString(name)).append(':');
        }
        sb.append(body());
        if (!lastOne && separator != null) {
            sb.append(separator);
        }
        return sb.toString();
    }

    private String body() {
        String text;
        if (children == null || children.isEmpty()) {
            String v = value == null || value.getValue() == null ? "" : value.getValue();
            boolean bare = value != null && value.getConfig() != null
                    && ("number".equals(value.getConfig().getFieldType()) || "boolean".equals(value.getConfig().getFieldType()));
            if (valueLeftQuote == null && !bare) {
                return JSON.toJSONString(v);
            }
            text = (valueLeftQuote == null ? "" : valueLeftQuote) + v + (valueRightQuote == null ? "" : valueRightQuote);
        } else if (isLoop()) {
            int groups = Math.max(1, value.getValue().split(",").length);
            int size = children.size() / groups;
            StringBuilder sb = new StringBuilder(valueLeftQuote == null ? "[" : valueLeftQuote);
            for (int g = 0; g < groups; g++) {
                sb.append(g > 0 ? (valueSeparator == null ? "," : valueSeparator) : "").append('{');
                for (int i = g * size; i < (g + 1) * size; i++) {
                    sb.append(children.get(i).buildJsonString(i < (g + 1) * size - 1 ? "," : null));
                }
                sb.append('}');
            }
            text = sb.append(valueRightQuote == null ? "]" : valueRightQuote).toString();
        } else {
            StringBuilder sb = new StringBuilder("{");
            children.forEach(c -> sb.append(c.buildJsonString(",")));
            text = sb.append('}').toString();
        }
        return text.isEmpty() ? "null" : text;
    }

    private boolean isLoop() {
        return value != null && ValueTypeEnum.var.toString().equals(value.getType()) && value.getConfig() != null
                && value.getConfig().isMulti() && NcEntityTypeUtil.isRefBill(value.getConfig().getFieldType())
                && value.getValue() != null && !value.getValue().trim().isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParamValue getValue() {
        return value;
    }

    public void setValue(ParamValue value) {
        this.value = value;
    }

    public List<CustomJsonRow> getChildren() {
        return children;
    }

    public void setChildren(List<CustomJsonRow> children) {
        this.children = children;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    public String getValueLeftQuote() {
        return valueLeftQuote;
    }

    public void setValueLeftQuote(String valueLeftQuote) {
        this.valueLeftQuote = valueLeftQuote;
    }

    public String getValueRightQuote() {
        return valueRightQuote;
    }

    public void setValueRightQuote(String valueRightQuote) {
        this.valueRightQuote = valueRightQuote;
    }

    public String getValueSeparator() {
        return valueSeparator;
    }

    public void setValueSeparator(String valueSeparator) {
        this.valueSeparator = valueSeparator;
    }

    /** Whether a value is a constant or a variable (${model.x} ...) to fill in. */
    public enum ValueTypeEnum {
        constant, var
    }

    /** A row's value: its type (ValueTypeEnum), its text and, for variables, what the variable is. */
    public static class ParamValue {
        private String type;
        private String value;
        private Config config;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }
    }

    /**
     * A variable's field type and whether it holds many values; valueVarKey names the variable,
     * parentKey the loop variable whose records it reads.
     */
    public static class Config {
        private String fieldType;
        private boolean multi;
        private String valueVarKey;
        private String parentKey;

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public boolean isMulti() {
            return multi;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        public String getValueVarKey() {
            return valueVarKey;
        }

        public void setValueVarKey(String valueVarKey) {
            this.valueVarKey = valueVarKey;
        }

        public String getParentKey() {
            return parentKey;
        }

        public void setParentKey(String parentKey) {
            this.parentKey = parentKey;
        }
    }
}
