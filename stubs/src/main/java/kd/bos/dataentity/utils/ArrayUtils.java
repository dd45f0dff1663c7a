/* Stand-in for the hosting platform: array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array with the element added at its end. */
    public static <T> T[] add(T[] array, T element) {
        T[] ret = Arrays.copyOf(array, array.length + 1);
        ret[array.length] = element;
        return ret;
    }
}
