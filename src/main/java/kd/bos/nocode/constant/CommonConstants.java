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

    /** Element types the designer's palette offers that the no-code forms do not implement. */
    private static final java.util.Set<String> NON_IMPL_ELEMENTS = java.util.Set.of("NoCodeLocationField", "NoCodeSignatureField");

    /** True for an element type the no-code designer hides because no-code forms do not implement it. */
    public static boolean isNonImplElement(String elementTypeId) {
        return NON_IMPL_ELEMENTS.contains(elementTypeId);
    }

    /** The name of the temporary forms that workflow API nodes create for multi-row answers. */
    public static String getNocodeWfTmpFormName() {
        return ResManager.loadKDString("流程临时表单", "CommonConstants_1", "bos-nocode-service");
    }
}
