package com.milerio.android.logger;

/** Creates {@link AndroidLogger}s that share this factory's level (0 verbose ... 5 fatal). */
public class AndroidLoggerFactory {

    short level = 3;

    public AndroidLogger getLogger(String tag) {
        return new AndroidLogger(this, tag);
    }
}
