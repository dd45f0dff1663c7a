package kd.bos.nocode.restapi.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Small map literals. The maps are plain mutable {@link HashMap}s, so callers may add to them.
 */
public final class Maps {

    private Maps() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1) {
        Map<K, V> map = new HashMap<>(4);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new HashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
