/* Stand-in for the hosting platform: resource texts; the given text is the text, formatted with its arguments. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }
}
