/* Stand-in for the hosting platform: logging. */
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);

    boolean isDebugEnabled();
}
