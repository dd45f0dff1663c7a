package kd.bos.nocode.restapi.service.batch.pojo;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field a batch edit writes, as the request gives it ({@code field}, {@code updateMode},
 * {@code value}), with the form's property of the field once it is looked up.
 */
public class PendingField {
    private String field;
    private FieldUpdateModeEnum updateMode;
    private List<PendingFieldValue> value = new ArrayList<>();
    private DynamicProperty property;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public FieldUpdateModeEnum getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(FieldUpdateModeEnum updateMode) {
        this.updateMode = updateMode;
    }

    /** The values; never null. */
    public List<PendingFieldValue> getValue() {
        return value;
    }

    public void setValue(List<PendingFieldValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    @JSONField(serialize = false, deserialize = false)
    public DynamicProperty getProperty() {
        return property;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setProperty(DynamicProperty property) {
        this.property = property;
    }
}
