package kd.bos.nocode.ext.metadata.entity.filter.pojo;

/**
 * One value of a filter row: a literal or a ${model.x} variable (_type "var").
 */
public class FilterValue {
    private Object fieldValue;
    private String type;

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "_type")
    public String getType() {
        return type;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "_type")
    public void setType(String type) {
        this.type = type;
    }
}
