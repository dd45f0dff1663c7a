package kd.bos.nocode.ext.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The property values a new element of the no-code designer starts with, by element type.
 */
public final class DefaultElementPropertyFactory {
    private DefaultElementPropertyFactory() {
    }

    /** Element type -> {property: value}: a text holds up to 255 characters, a date shows the day (format "0"). */
    public static Object getDefaultPropSetting() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("NoCodeTextField", Map.of("MaxLength", 255, "MustInput", false));
        settings.put("NoCodeDecimalField", Map.of("MustInput", false));
        settings.put("NoCodeDateField", Map.of("FormatType", "0", "MustInput", false));
        return settings;
    }
}
