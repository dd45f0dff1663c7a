/* Stand-in for the hosting platform: file path helpers. */
package kd.bos.util;

public final class FileUtils {
    private FileUtils() {
    }

    /** The path without control characters and without "../" steps out of its folder. */
    public static String cleanString(String path) {
        return path == null ? null : path.replaceAll("\\p{Cntrl}", "").replace("../", "").replace("..\\", "");
    }
}
