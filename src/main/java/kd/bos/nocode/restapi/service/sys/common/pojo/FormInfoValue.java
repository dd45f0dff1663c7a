package kd.bos.nocode.restapi.service.sys.common.pojo;

/**
 * A row of a form's content table: the field's number, alias, name, type and how to send its value.
 */
public class FormInfoValue {
    private final String number;
    private final String alias;
    private final String name;
    private final String type;
    private final String desc;

    public FormInfoValue(String number, String alias, String name, String type, String desc) {
        this.number = number;
        this.alias = alias;
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public String getNumber() {
        return number;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
