/* Stand-in for the hosting platform: the privacy centre, which here has no encrypted or desensitized field. */
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class PrivacyCenterUtils {
    private PrivacyCenterUtils() {
    }

    /** Whether the field is stored encrypted; this stand-in encrypts no field. */
    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }

    /** Whether the field is shown masked in the given language and scene; this stand-in masks no field. */
    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene) {
        return false;
    }
}
