/*
 * Fixed app list filter options (all, created by me, collected by me), each with a code "0" to "2"
 * and a localized label.
 */
package kd.bos.nocode.restapi.constant;

import kd.bos.dataentity.resource.ResManager;

public enum AppFilterEnum {

    /**
     * Each label is loaded through ResManager once, when the enum is initialized, so getDesc keeps
     * the text for the language in effect at that moment.
     */
    ALL("0", ResManager.loadKDString("全部","AppFilterEnum_0", "bos-nocode-service", new Object[0])),

    MY_CREATE("1", ResManager.loadKDString("我创建的","AppFilterEnum_1", "bos-nocode-service", new Object[0])),


    MY_COLLECT("2", ResManager.loadKDString("我收藏的","AppFilterEnum_2", "bos-nocode-service", new Object[0]));



    AppFilterEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    private final String code;

    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
