package com.milerio.commons.file;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.util.ParseUtils;
import com.milerio.commons.file.XMLFileBaseExt.SyncState;
import com.milerio.commons.logger.Logger2;

import java.io.File;

/**
 * Manages the state of a cache file.
 */
public class CachedFileState
{
    /**
     * Null until setLogger runs in the constructor; readState and writeState log through it
     * without a null check.
     */
    private Logger2 logger;

    private final SharedPreferences prefs;

    private File file;

    private boolean initialized;

    private long fileSize;

    private long lastModified;

    private SyncState syncState;

    /**
     * Create a new instance if this class.
     * 
     * @param context
     *            The application context.
     * @param prefsName
     *            The name to look for in shared preferences.
     * @param file
     *            The file to associate this instance with.
     * @param logger
     *            A {@link Logger2} instance.
     */
    public CachedFileState(Context context, String prefsName, File file, Logger2 logger)
    {
        // Defaults are set first, so an instance without a context still holds a usable in-memory
        // state.
        this.logger = null;
        this.initialized = false;
        this.fileSize = 0;
        this.lastModified = 0;
        this.syncState = SyncState.NotSynchronized;

        setLogger(logger);
        setFile(file);

        // Without a context there are no preferences: readState keeps the defaults and writeState
        // only updates the fields.
        if (context == null)
        {
            this.prefs = null;
        }
        else
        {
            // The package name is prefixed to keep the name unique, e.g. package "a.b" and
            // prefsName "x" give "a.b.x".
            String prefsNameFull = context.getPackageName() + "." + prefsName;
            // The logger must be non-null whenever a context is given.
            this.logger.info("CachedFileState: state file name='%s'", prefsNameFull);
            this.prefs = context.getSharedPreferences(prefsNameFull, Context.MODE_PRIVATE);
        }
    }

    /**
     * Missing keys yield false, 0 and NotSynchronized. NotSynchronized is also passed as the
     * default for a stored name that does not parse.
     */
    public void readState()
    {
        if (prefs != null)
        {
            this.initialized = prefs.getBoolean("init", false);
            this.fileSize = prefs.getLong("size", 0);
            this.lastModified = prefs.getLong("lastModified", 0);
            this.syncState = ParseUtils.parseEnum(SyncState.class, prefs.getString("syncState", null),
                    SyncState.NotSynchronized);

            logger.info("CachedFileState.read: initialized='%b'", initialized);
            logger.info("CachedFileState.read: file size='%d'", fileSize);
            logger.info("CachedFileState.read: last modified='%d'", lastModified);
            logger.info("CachedFileState.read: synchronization state='%s'", syncState);
        }
    }

    /**
     * Size and time are taken from the file at the moment of the call, so the file must be set.
     * apply() updates the preferences in memory at once and persists them asynchronously.
     */
    public void writeState(SyncState syncState)
    {
        this.initialized = true;
        this.fileSize = file.length();
        this.lastModified = file.lastModified();
        this.syncState = syncState;

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("init", initialized);
            edit.putLong("size", fileSize);
            edit.putLong("lastModified", lastModified);
            edit.putString("syncState", ParseUtils.enumName(this.syncState));
            edit.apply();

            logger.info("CachedFileState.write: initialized='%b'", initialized);
            logger.info("CachedFileState.write: file size='%d'", fileSize);
            logger.info("CachedFileState.write: last modified='%tc'", lastModified);
            logger.info("CachedFileState.write: synchronization state='%s'", this.syncState);
        }
    }

    /**
     * Return the cached file size.
     * 
     * @return the file size.
     */
    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Return the last modified time as UNIX timestamp (milliseconds after 01/01/1970 UTC). This value is compared
     * with a current value to detect if the file has changed (also if size has not changed but content has).
     * 
     * @return the last modified time
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Returns the synchronization state of the cache file.
     * 
     * @return the synchronization state of the cached file.
     */
    public SyncState getSyncState()
    {
        return syncState;
    }

    /**
     * Set the logger object.
     * 
     * @param logger
     *            The logger to set.
     */
    public void setLogger(Logger2 logger)
    {
        this.logger = logger;
    }

    /**
     * Set the file to work with.
     * 
     * @param file
     *            The file to set.
     */
    public void setFile(File file)
    {
        this.file = file;
    }
}
