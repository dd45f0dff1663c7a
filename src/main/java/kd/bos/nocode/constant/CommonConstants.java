package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts and constants shared by the no-code services.
 */
public class CommonConstants {
    private CommonConstants() {
    }

    public static String getUnSupportedRequest() {
        return ResManager.loadKDString("请求不支持", "CommonConstants_0", "bos-nocode-service");
    }
}
