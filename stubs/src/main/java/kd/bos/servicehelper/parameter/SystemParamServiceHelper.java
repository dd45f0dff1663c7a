/* Stand-in for the hosting platform: system parameters, from settings. */
package kd.bos.servicehelper.parameter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** True when users see the stack traces of errors (setting nocode.showStackTrace). */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("nocode.showStackTrace");
    }
}
