package kd.bos.nocode.restapi.service.sys.common.pojo;

/**
 * A row of a request parameters table: name, whether it is required, type and description.
 */
public class RequestParamValue {
    private final String name;
    private final String required;
    private final String type;
    private final String desc;

    public RequestParamValue(String name, String required, String type, String desc) {
        this.name = name;
        this.required = required;
        this.type = type;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
