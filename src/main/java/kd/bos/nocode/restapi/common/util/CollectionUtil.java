/*
 * Answers whether a value holds nothing, with null counted as empty, through overloads for arrays,
 * collections and any object.
 */
package kd.bos.nocode.restapi.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness checks.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * True for null and for an empty collection, map or array. Any other object is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Array.getLength works on primitive arrays too, so an int[0] counts as empty.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Any other object counts as not empty, even an empty String, since only collections, maps
        // and arrays are checked.
        return false;
    }
}
