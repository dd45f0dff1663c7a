/* Stand-in for the hosting platform: the availability settings of a distributed cache region; one process needs none. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean persistent, boolean failover) {
    }

    public DistributeCacheHAPolicy() {
    }
}
