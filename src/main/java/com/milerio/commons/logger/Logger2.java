package com.milerio.commons.logger;

/**
 * The logger of the whole tree. Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal.
 */
public interface Logger2 {

    void debug(String message, Object... args);

    void debug(String message, Throwable t, Object... args);

    boolean isDebugEnabled();

    void info(String message, Object... args);

    boolean isInfoEnabled();

    void error(String message, Object... args);

    void error(String message, Throwable t, Object... args);

    void fatal(String message, Object... args);

    void fatal(String message, Throwable t, Object... args);

    void verbose(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable t, Object... args);

    void setLevel(short level);

    /** Logs an exception as error at the given location. */
    default void exception(String location, Throwable t) {
        error(location, t);
    }
}
