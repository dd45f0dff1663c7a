/* Stand-in for the hosting platform: a local cache; an entry expires after the configured timeout (seconds). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    public LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info == null || info.getTimeout() <= 0 ? Long.MAX_VALUE : info.getTimeout() * 1000L;
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - (Long) entry[1] > timeoutMillis) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis()});
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
