/* Stand-in for the hosting platform: the records of a form a role may reach. */
package kd.bos.permission.nocode.model;

public class DataRule {
    private Long id;
    private DataRuleTypeEnum type = DataRuleTypeEnum.ALL;
    private String noCodeRule;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DataRuleTypeEnum getType() {
        return type;
    }

    public void setType(DataRuleTypeEnum type) {
        this.type = type;
    }

    public String getNoCodeRule() {
        return noCodeRule;
    }

    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }
}
