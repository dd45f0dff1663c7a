/* Stand-in for the hosting platform: a named pool of threads. */
package kd.bos.threads;

import java.util.concurrent.Executor;

public interface ThreadPool extends Executor {
}
