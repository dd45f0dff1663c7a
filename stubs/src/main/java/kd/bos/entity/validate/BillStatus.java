/* Stand-in for the hosting platform: the states of a bill. */
package kd.bos.entity.validate;

public enum BillStatus {
    A("暂存"), B("已提交"), C("已审核");

    private final String value;

    BillStatus(String value) {
        this.value = value;
    }

    /** The caption of the state. */
    public String getValue() {
        return value;
    }
}
