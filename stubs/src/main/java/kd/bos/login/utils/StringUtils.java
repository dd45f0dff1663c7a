/* Stand-in for the hosting platform: string helpers of the login module. */
package kd.bos.login.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
