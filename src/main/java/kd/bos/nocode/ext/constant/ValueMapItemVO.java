package kd.bos.nocode.ext.constant;

/**
 * An option of a combo field as record maps show it: its value and its caption.
 */
public class ValueMapItemVO {
    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
