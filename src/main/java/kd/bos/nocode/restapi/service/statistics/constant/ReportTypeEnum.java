/*
 * Defines the report kinds a statistics result can carry, each pairing a code with a localized
 * title and a longer localized description. The code is the string the handlers use as a result
 * map key, such as GROUP under which group rows are stored. Title and description are resolved
 * through MultiLangEnumBridge on each getter call, so the text follows the current language rather
 * than being fixed when the enum loads. getByCode maps an incoming code back to its constant.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

import java.util.Optional;

import kd.bos.nocode.constant.MultiLangEnumBridge;

public enum ReportTypeEnum {

    /**
     * Title and description share the same resource key, so both getters return the same text for
     * GROUP.
     */
    GROUP("group", new MultiLangEnumBridge("分组统计", ReportTypeEnum.class.getSimpleName() + "_0",
            "bos-nocode-service"), new MultiLangEnumBridge("分组统计", ReportTypeEnum.class.getSimpleName() + "_0",
            "bos-nocode-service")),
    /**
     * Unlike GROUP, the title and description use different resource keys (_1 and _2), so the
     * description is a longer wording of the title.
     */
    SPECIAL_GROUP_VALUE("specialGroupValue", new MultiLangEnumBridge("分组值统计", ReportTypeEnum.class.getSimpleName() + "_1",
            "bos-nocode-service"), new MultiLangEnumBridge("指定分组值统计", ReportTypeEnum.class.getSimpleName() + "_2",
            "bos-nocode-service")),
    /**
     * SUMMARY and TOTAL share title key _3 but have different description keys (_4 and _11), so
     * getTitle cannot tell them apart while getDesc can.
     */
    SUMMARY("summary", new MultiLangEnumBridge("合计", ReportTypeEnum.class.getSimpleName() + "_3",
            "bos-nocode-service"), new MultiLangEnumBridge("分组合计", ReportTypeEnum.class.getSimpleName() + "_4",
            "bos-nocode-service")),
    AGG("agg", new MultiLangEnumBridge("聚合统计", ReportTypeEnum.class.getSimpleName() + "_5",
            "bos-nocode-service"), new MultiLangEnumBridge("聚合统计", ReportTypeEnum.class.getSimpleName() + "_5",
            "bos-nocode-service")),
    AVG("avg", new MultiLangEnumBridge("平均", ReportTypeEnum.class.getSimpleName() + "_6",
            "bos-nocode-service"), new MultiLangEnumBridge("平均", ReportTypeEnum.class.getSimpleName() + "_6",
            "bos-nocode-service")),
    SUM("sum", new MultiLangEnumBridge("求和", ReportTypeEnum.class.getSimpleName() + "_7",
            "bos-nocode-service"), new MultiLangEnumBridge("求和", ReportTypeEnum.class.getSimpleName() + "_7",
            "bos-nocode-service")),
    MAX("max", new MultiLangEnumBridge("最大值", ReportTypeEnum.class.getSimpleName() + "_8",
            "bos-nocode-service"), new MultiLangEnumBridge("最大值", ReportTypeEnum.class.getSimpleName() + "_8",
            "bos-nocode-service")),
    MIN("min", new MultiLangEnumBridge("最小值", ReportTypeEnum.class.getSimpleName() + "_9",
            "bos-nocode-service"), new MultiLangEnumBridge("最小值", ReportTypeEnum.class.getSimpleName() + "_9",
            "bos-nocode-service")),
    IS_FILLED("isFilled", new MultiLangEnumBridge("是否填写", ReportTypeEnum.class.getSimpleName() + "_10",
            "bos-nocode-service"), new MultiLangEnumBridge("是否填写", ReportTypeEnum.class.getSimpleName() + "_10",
            "bos-nocode-service")),
    TOTAL("total", new MultiLangEnumBridge("合计", ReportTypeEnum.class.getSimpleName() + "_3",
            "bos-nocode-service"), new MultiLangEnumBridge("总条数合计", ReportTypeEnum.class.getSimpleName() + "_11",
            "bos-nocode-service"));
    /**
     * The ten codes are distinct even when case is ignored, so getByCode finds at most one match.
     */
    private final String code;
    private final MultiLangEnumBridge bridgeTitle;
    private final MultiLangEnumBridge bridgeDesc;

    ReportTypeEnum(String code, MultiLangEnumBridge bridgeTitle, MultiLangEnumBridge bridgeDesc) {
        this.code = code;
        this.bridgeTitle = bridgeTitle;
        this.bridgeDesc = bridgeDesc;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Resolved on every call rather than cached, so a language change is reflected the next time
     * the title is read.
     */
    public String getTitle() {
        return this.bridgeTitle.loadKDString();
    }

    public String getDesc() {
        return this.bridgeDesc.loadKDString();
    }

    /**
     * Scans the constants in declaration order and compares ignoring case, so "ISFILLED" and
     * "isFilled" both give IS_FILLED; a null or unknown code gives Optional.empty instead of
     * throwing, because equalsIgnoreCase returns false for null.
     */
    public static Optional<ReportTypeEnum> getByCode(String code) {
        for (ReportTypeEnum value : values()) {
            if (value.getCode().equalsIgnoreCase(code)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
