package kd.bos.nocode.restapi.api.result.customimportresult;

import java.util.Map;

/**
 * A field of the form an import can map file columns to.
 */
public class RestApiPropertyConfigResult {

    private String id;
    private String name;
    private String fieldType;
    private Map<String, Object> config;

    /** The field key. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The field's display name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** Settings of the field such as isMulti, formatType, fieldItems, showType. */
    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
