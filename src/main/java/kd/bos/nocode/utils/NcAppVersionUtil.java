package kd.bos.nocode.utils;

import java.util.Arrays;

/**
 * The version of no-code apps and whether deleting an app only hides it.
 */
public class NcAppVersionUtil {
    private static final String APP_VERSION = "1.0";

    private NcAppVersionUtil() {
    }

    /** The version new and imported apps get. */
    public static String getAppVersion() {
        return APP_VERSION;
    }

    /**
     * True when deleting the app only hides it: the setting nocode.softDeleteApps lists such app ids
     * (comma separated), "*" meaning every app. By default apps are deleted.
     */
    public static boolean isEnableSoftDeleteByApp(String appId) {
        String apps = System.getProperty("nocode.softDeleteApps", "");
        return "*".equals(apps.trim()) || Arrays.asList(apps.split("\\s*,\\s*")).contains(appId);
    }
}
