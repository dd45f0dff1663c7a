package kd.bos.nocode.utils;

/**
 * Field paths and values of workflow expressions.
 */
public final class WfUtils {
    private WfUtils() {
    }

    /** Where the key suffix of a field path starts ("ref.id", "ref_id"), or -1 when it has none. */
    public static int getIdSuffixIndex(String fieldId) {
        return fieldId != null && fieldId.length() > 3 && (fieldId.endsWith(".id") || fieldId.endsWith("_id"))
                ? fieldId.length() - 3 : -1;
    }

    /** A variable of a reference made to read its key: ${model.ref} becomes ${model.ref.id}; other texts stay. */
    public static String appendId(String text) {
        if (text != null && text.startsWith("${") && text.endsWith("}") && getIdSuffixIndex(text.substring(0, text.length() - 1)) < 0) {
            return text.substring(0, text.length() - 1) + ".id}";
        }
        return text;
    }

    /** The text in single quotes unless it is quoted already. */
    public static String wrapQuoteIfNotExist(String text) {
        return text != null && text.length() > 1 && text.startsWith("'") && text.endsWith("'") ? text : "'" + text + "'";
    }
}
