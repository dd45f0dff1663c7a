/* Stand-in for the hosting platform: the shared thread pools. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nocode-once");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    /** Runs the task once on a pool thread; the name only labels it. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }
}
