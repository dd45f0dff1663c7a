/* Stand-in for the hosting platform: a span of the entity tracer; tags are logged at debug level. */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;

    EntityTraceSpan(String type, String name) {
        this.name = type + "/" + name;
    }

    public void addTag(String key, String value) {
        LOG.debug(name + " " + key + "=" + value);
    }

    public void addLocaleTag(String key, Object value) {
        LOG.debug(name + " " + key + "=" + value);
    }

    /** Rethrows the error the span ends with. */
    public void throwException(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new IllegalStateException(e);
    }

    @Override
    public void close() {
    }
}
