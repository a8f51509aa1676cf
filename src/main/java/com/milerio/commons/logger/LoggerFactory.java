package com.milerio.commons.logger;

import com.milerio.android.logger.AndroidLoggerFactory;

/** Hands out the loggers; on Android they are {@link com.milerio.android.logger.AndroidLogger}s. */
public final class LoggerFactory {

    private static final AndroidLoggerFactory FACTORY = new AndroidLoggerFactory();

    private LoggerFactory() {
    }

    public static Logger2 getLogger(String tag) {
        return FACTORY.getLogger(tag);
    }
}
