package kd.bos.nocode.restapi.common.util;

/**
 * Two values returned together, e.g. "handled?" and the result of a handler.
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
