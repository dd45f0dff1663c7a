package kd.bos.nocode.restapi.bo;

import javax.validation.constraints.NotBlank;

/**
 * One field's statistic on a list's statistics panel: the field, the report type (a
 * ReportTypeEnum code, or "none" to take the field off), the field's panel type
 * (StatPanelTypeEnum) and, for a group, the group's value.
 */
public class ListStatConfigBO {
    @NotBlank(message = "不能为空")
    private String fieldName;
    @NotBlank(message = "不能为空")
    private String rptType;
    @NotBlank(message = "不能为空")
    private String panelType;
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
