package kd.bos.nocode.restapi.service.sys.common.pojo;

/**
 * A row of a code table (comparison operators, error codes): the code and what it means.
 */
public class ApiCodeDesc {
    private final String code;
    private final String desc;

    public ApiCodeDesc(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
