/*
 * Forwards log calls to android.util.Log under a fixed tag, dropping any call whose level is below
 * a threshold. The threshold is read from the factory on every call, so all loggers built on the
 * same factory share one level, and a setLevel call on any of them changes it for the rest.
 * Messages are passed through String.format only when arguments are given.
 */
package com.milerio.android.logger;

import android.util.Log;

import com.milerio.commons.logger.Logger2;

/**
 * {@link AndroidLogger} is an implementation of {@link Logger2} that forwards
 * all messages to the {@link android.util.Log}. Messages below the assigned
 * log level (see {@link #setLevel(short)}) are dropped.
 * <p>
 * Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal.
 * </p>
 */
public class AndroidLogger implements Logger2 {

    /**
     * Tag passed unchanged to every Log call made by this logger.
     */
    private final String tag;
    /**
     * Shared holder of the level threshold, read on each call instead of cached here.
     */
    private final AndroidLoggerFactory factory;

    protected AndroidLogger(AndroidLoggerFactory factory, String tag) {
        this.tag = tag;
        this.factory = factory;
    }

    @Override
    public void debug(String message, Object... args) {
        // Debug passes at thresholds 0 and 1, so at threshold 2 this call is dropped while info
        // still passes.
        if (factory.level <= 1) {
            // With no arguments the message is logged as-is, so a literal '%' in it is not parsed
            // as a format specifier.
            Log.d(tag, args.length == 0 ? message : String.format(message, args));
        }
    }

    @Override
    public void debug(String message, Throwable t, Object... args) {
        if (factory.level <= 1) {
            Log.d(tag, args.length == 0 ? message : String.format(message, args), t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return factory.level <= 1;
    }

    @Override
    public void info(String message, Object... args) {
        if (factory.level <= 2) {
            Log.i(tag, args.length == 0 ? message : String.format(message, args));
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return factory.level <= 2;
    }

    @Override
    public void error(String message, Object... args) {
        if (factory.level <= 4) {
            Log.e(tag, args.length == 0 ? message : String.format(message, args));
        }
    }

    @Override
    public void error(String message, Throwable t, Object... args) {
        if (factory.level <= 4) {
            Log.e(tag, args.length == 0 ? message : String.format(message, args), t);
        }
    }

    @Override
    public void fatal(String message, Object... args) {
        // Fatal goes to Log.e, the same output as error, and passes at every threshold up to 5.
        if (factory.level <= 5) {
            Log.e(tag, args.length == 0 ? message : String.format(message, args));
        }
    }

    @Override
    public void fatal(String message, Throwable t, Object... args) {
        if (factory.level <= 5) {
            Log.e(tag, args.length == 0 ? message : String.format(message, args), t);
        }
    }

    @Override
    public void verbose(String message, Object... objects) {
        // Verbose is the lowest level and passes only when the threshold is 0 or below.
        if (factory.level <= 0) {
            Log.v(tag, objects.length == 0 ? message : String.format(message, objects));
        }
    }

    @Override
    public void warn(String message, Object... args) {
        if (factory.level <= 3) {
            Log.w(tag, args.length == 0 ? message : String.format(message, args));
        }
    }

    @Override
    public void warn(String message, Throwable t, Object... args) {
        if (factory.level <= 3) {
            Log.w(tag, args.length == 0 ? message : String.format(message, args), t);
        }
    }

    @Override
    public void setLevel(short level) {
        // Writes into the shared factory, so every logger holding that factory uses the new level
        // from its next call.
        this.factory.level = level;
    }

}
