/* Stand-in for the hosting platform: the entity tracer; spans only log, nothing is traced in real time. */
package kd.bos.dataentity.trace;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }

    public static boolean isRealtime() {
        return false;
    }
}
