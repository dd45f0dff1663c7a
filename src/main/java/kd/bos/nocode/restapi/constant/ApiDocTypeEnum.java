package kd.bos.nocode.restapi.constant;

public enum ApiDocTypeEnum {
    /**
     * 接口相关参数
     * 入参名称、数据类型、是否必填、说明
     */
    request_info,
    /**
     * 授权相关
     * 用途、领取方式、示例
     */
    auth
}
