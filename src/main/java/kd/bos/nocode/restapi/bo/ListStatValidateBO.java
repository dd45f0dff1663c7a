/*
 * Wraps the statistic rows of one save request so that bean validation checks them together:
 * @Valid cascades each row's @NotBlank checks, @NotEmpty asks for at least one row, and
 * isTypesKnown cross-checks the type codes.
 */
package kd.bos.nocode.restapi.bo;

import java.util.Arrays;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotEmpty;

import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;

/**
 * The statistics a request saves, checked together: each row complete, its report type known
 * (or "none"), its panel type known.
 */
public class ListStatValidateBO {
    @Valid
    @NotEmpty(message = "不能为空")
    private final List<ListStatConfigBO> statRows;

    public ListStatValidateBO(List<ListStatConfigBO> statRows) {
        this.statRows = statRows;
    }

    public List<ListStatConfigBO> getStatRows() {
        return statRows;
    }

    @AssertTrue(message = "统计类型或面板类型不正确")
    public boolean isTypesKnown() {
        // A null list or a row with a null type passes here, leaving that to @NotEmpty or
        // @NotBlank; otherwise the report type must be "none" or a known code, and the panel type
        // must match a StatPanelTypeEnum constant name, ignoring case.
        return statRows == null || statRows.stream().allMatch(r -> r.getRptType() == null || r.getPanelType() == null
                || ("none".equals(r.getRptType()) || ReportTypeEnum.getByCode(r.getRptType()).isPresent())
                && Arrays.stream(StatPanelTypeEnum.values()).anyMatch(p -> p.name().equalsIgnoreCase(r.getPanelType())));
    }
}
