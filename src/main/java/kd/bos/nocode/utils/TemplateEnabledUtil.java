package kd.bos.nocode.utils;

/**
 * Whether the platform offers app templates, kept as the setting "template.enabled" ("true" / "false").
 */
public final class TemplateEnabledUtil {
    static final String ENABLED = "template.enabled";

    private TemplateEnabledUtil() {
    }

    /** Switches templates on ("true") or off (anything else). */
    public static void setEnableTemplate(String enabled) {
        NoCodeSysParam.set(ENABLED, String.valueOf(Boolean.parseBoolean(enabled)));
    }
}
