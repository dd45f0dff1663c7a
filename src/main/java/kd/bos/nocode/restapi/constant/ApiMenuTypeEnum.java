package kd.bos.nocode.restapi.constant;

/**
 * API菜单树结点类型枚举
 */
public enum ApiMenuTypeEnum {
    /**
     * 根据业务系统，查询已关联的api
     */
    api,
    /**
     * 查询业务系统列表
     */
    menu
}
