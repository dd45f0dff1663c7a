/* Stand-in for the hosting platform: runs background tasks on a shared pool of daemon threads. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ThreadPools");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }

    /** Runs the task once in the background; its failure is logged. */
    public static void executeOnce(String name, Runnable task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error(name, e);
            }
        });
    }
}
