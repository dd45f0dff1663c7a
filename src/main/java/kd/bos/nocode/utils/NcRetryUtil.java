package kd.bos.nocode.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs a step again when it fails, as concurrent designers may collide on new ids.
 */
public final class NcRetryUtil {
    private static final Log log = LogFactory.getLog(NcRetryUtil.class);
    private static final int TIMES = 3;

    private NcRetryUtil() {
    }

    /** The step's result; it runs up to three times, and the last failure is thrown. */
    public static <T> T withRetry(Supplier<T> step) {
        for (int i = 1; ; i++) {
            try {
                return step.get();
            } catch (RuntimeException e) {
                if (i >= TIMES) {
                    throw e;
                }
                log.warn(e);
            }
        }
    }
}
