package kd.bos.nocode.restapi.common.util;

/**
 * String helpers of the REST API.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the value is a string with nothing but white space in it.
     */
    public static boolean isEmptyString(Object value) {
        return value instanceof CharSequence && value.toString().trim().isEmpty();
    }

    /**
     * False when the filter text is only brackets and white space, such as "()" or "( () )", so
     * that an empty group is not used as a condition.
     */
    public static boolean isNotEmptyBrackets(String filter) {
        if (filter == null) {
            return false;
        }
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c != '(' && c != ')' && !Character.isWhitespace(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every line break (\r\n, \r or \n) with a space, so a formula typed over several
     * lines reads as one line without gluing its tokens together.
     */
    public static String removeNewLine(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Escapes the HTML-significant characters &amp; &lt; &gt; " and ' of a user-given name or
     * text, so that it cannot inject markup when shown.
     */
    public static String cleanXSSParam(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
