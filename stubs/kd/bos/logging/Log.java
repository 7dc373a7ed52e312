// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    /** The message with each "{}" replaced by the next arg. */
    void info(String message, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
