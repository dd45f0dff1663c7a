/*
 * Defines four panel categories keyed by a lowercase code, each with a localized description. The
 * description is resolved through MultiLangEnumBridge on every getDesc call, not stored as text.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

import kd.bos.nocode.constant.MultiLangEnumBridge;

/**
 * 统计关键字对应的面板字段
 */
public enum StatPanelTypeEnum {

    TEXT("text", new MultiLangEnumBridge("文本类", StatPanelTypeEnum.class.getSimpleName() + "_0", "bos-nocode-service")),
    DECIMAL("decimal", new MultiLangEnumBridge("数字类", StatPanelTypeEnum.class.getSimpleName() + "_1", "bos-nocode-service")),
    TOTAL("total", new MultiLangEnumBridge("合计类", StatPanelTypeEnum.class.getSimpleName() + "_2", "bos-nocode-service")),
    FILLED("filled", new MultiLangEnumBridge("是否填写类", StatPanelTypeEnum.class.getSimpleName() + "_3", "bos-nocode-service"));

    private final String code;
    private final MultiLangEnumBridge desc;

    StatPanelTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Loaded on each call, so the returned text follows the current language.
     */
    public String getDesc() {
        return this.desc.loadKDString();
    }
}
