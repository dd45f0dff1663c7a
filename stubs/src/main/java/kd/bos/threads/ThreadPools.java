/* Stand-in for the hosting platform: thread pools whose tasks run as the user who handed them in. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import java.util.concurrent.Executors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = newExecutorService("ThreadPools", 8);

    private ThreadPools() {
    }

    /** A pool of at most size daemon threads named after the pool. */
    public static ExecutorService newExecutorService(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }) {
            @Override
            public void execute(Runnable task) {
                RequestContext caller = RequestContext.get();
                long userId = caller.getCurrUserId();
                long orgId = caller.getOrgId();
                super.execute(() -> {
                    RequestContext.create(userId, orgId);
                    try {
                        task.run();
                    } finally {
                        RequestContext.remove();
                    }
                });
            }
        };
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

    /** A pool of coreSize to maxSize daemon threads named after the pool; tasks run as the user who handed them in. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return newExecutorService(name, maxSize);
    }
}
