package kd.bos.nocode.ext.metadata.wf.info;

/**
 * A named value of a workflow node's setting (a form-data field, a header ...); the value may hold
 * variables.
 */
public class ParameterSetting {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
