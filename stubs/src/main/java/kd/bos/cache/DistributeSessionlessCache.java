/* Stand-in for the hosting platform: a distributed cache region, kept as a map in this process; timed entries expire. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Keeps the value for timeoutSeconds. */
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }
}
