package com.milerio.commons.file;

import android.content.Context;

import com.milerio.android.util.DownloadFiles;
import com.milerio.android.util.FileUtils;
import com.milerio.commons.logger.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides handling for XML files with an internal and external archive.
 */
public abstract class XMLFileBaseExt extends XMLFileBase
{

    /**
     * The internal file is the copy that is read. The external file is found in the cache
     * directory, external storage or Downloads. cachedState records the external file's size and
     * time so that changes can be detected.
     */
    private final Context context;

    private File internalFile;

    private File externalFile;

    private final String prefsName;

    private CachedFileState cachedState;

    private boolean pending;

    private final ReentrantLock fileLock = new ReentrantLock();

    /**
     *
     * @param context
     *            An Android context object.
     * @param fileName
     *            name of the file, only logged.
     * @param prefsName
     *            name to be used in shared preferences for storing status.
     * @param logger
     *            A {@link Logger2} instance for logging messages.
     */
    protected XMLFileBaseExt(Context context, String fileName, String prefsName, Logger2 logger)
    {
        super(logger);

        this.context = context;
        this.prefsName = prefsName;
        this.cachedState = null;
        this.pending = false;

        // Unlike the base class logging, this dereferences the logger, so it must not be null.
        logger.debug("LIC: XMLFileBaseExt: file name='%s'", fileName);
    }

    /**
     * Checks, if the external archive file has been modified since last check. If this is the case, this external file
     * is loaded to the internal archive.
     *
     * @return the synchronization state of the file.
     * @throws IOException
     */
    public SyncState synchronizeFile() throws IOException
    {
        // applyFileName must have been called with a non-null name, or the files and cachedState
        // here are null.
        String externalPath = externalFile.getAbsolutePath();

        logInfo("LIC: XMLFileBaseExt.synchronizeFile: IN");
        logDebug("LIC: XMLFileBaseExt.synchronizeFile: internal='%s'", this.internalFile.getAbsolutePath());
        logDebug("LIC: XMLFileBaseExt.synchronizeFile: external='%s'", externalPath);

        // if file has been changed or no internal file exist
        if (isExternalFileChanged())
        {
            // If this throws, no state is written and pending is not set, so the next call tries
            // again.
            SyncState syncState = doSynchronize();

            // The external file is touched before writeState, so the stored time is the new one.
            // Swapping the two lines would store the old time and report a date change on the next
            // check.
            this.externalFile.setLastModified(System.currentTimeMillis());

            this.cachedState.writeState(syncState);

            // pending keeps needsSynchronization true until read() has loaded the new internal
            // file.
            markPending();
        }
        else
        {
            logInfo("LIC: XMLFileBaseExt.synchronizeFile: external file not changed");
        }

        return getSyncState();
    }

    /**
     * Synchronize the file between the archives (internal/external). Default implementation just copy the external file
     * into the internal storage. Can be overridden to do more sophisticated processing like extracting a
     * file from an external zip file to the internal storage.
     *
     * @return the synchronization state of the synchronized file.
     * @throws IOException
     */
    protected SyncState doSynchronize() throws IOException
    {
        copyFiles();

        logInfo("LIC: XMLFileBaseExt.synchronizeFile: file synchronized.");

        return SyncState.Synchronized;
    }

    /**
     * Copies the external file into the internal storage.
     *
     * @throws IOException
     */
    protected void copyFiles() throws IOException
    {
        FileUtils.copyFile(externalFile, internalFile);
    }

    /**
     * Deletes the internal file, if it exists.
     */
    protected void deleteFiles()
    {
        if (hasInternalFile())
        {
            logInfo("LIC: XMLFileBaseExt.deleteFiles: try to delete internal file.");

            if (!this.internalFile.delete())
            {
                logWarning("Could not delete internal file '%s'.", this.internalFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void read(String file) throws XMLFileException
    {
        // pending is cleared only after a successful read; a failed read leaves it set.
        super.read(file);

        // new file read, remove pending
        clearPending();
    }

    /**
     * Takes the file for the calling thread, waiting while another thread has it. Each call is
     * followed by {@link #unlock()}.
     */
    public void lock()
    {
        fileLock.lock();
    }

    /**
     * Gives back the file taken by {@link #lock()}.
     */
    public void unlock()
    {
        fileLock.unlock();
    }

    /**
     * Returns the name of the file.
     * 
     * @return the file name or <code>null</code> if no file name has been applied.
     */
    public String getFileName()
    {
        return internalFile == null ? null : internalFile.getName();
    }

    /**
     * Checks if any of both files is present.
     * 
     * @return <code>true</code> if the internal or the external file exists.
     */
    protected boolean hasAnyFile()
    {
        return hasInternalFile() || hasExternalFile();
    }

    /**
     * Checks if the external file exists.
     * 
     * @return <code>true</code> if the external file exists.
     */
    public boolean hasExternalFile()
    {
        return (externalFile != null) && externalFile.exists();
    }

    /**
     * Checks if the internal file exists.
     * 
     * @return <code>true</code> if the internal file exists.
     */
    public boolean hasInternalFile()
    {
        return (internalFile != null) && internalFile.exists();
    }

    /**
     * Checks if the given external file has changed since last check. Also check having an internal file.
     * 
     * @return <code>true</code> if external file has been changed.
     */
    protected boolean isExternalFileChanged()
    {
        // NotApplicable turns change detection off completely. A missing internal file counts as a
        // change. Fresh preferences hold size 0 and time 0, so any existing non-empty external
        // file is reported as changed.
        boolean changed = false;
        if (hasExternalFile())
        {
            boolean hasInternal = hasInternalFile();
            boolean syncApplicable = cachedState.getSyncState() != SyncState.NotApplicable;
            boolean sizeChanged = (externalFile.length() != cachedState.getFileSize());
            boolean dateChanged = (externalFile.lastModified() != cachedState.getLastModified());

            if (syncApplicable)
            {
                logInfo("LIC: XMLFileBaseExt.isExternalFileChanged: File applicable.");
                if (!hasInternal)
                {
                    logInfo("LIC: XMLFileBaseExt.isExternalFileChanged: No internal file.");
                }
                else if (sizeChanged)
                {
                    logInfo("LIC: XMLFileBaseExt.isExternalFileChanged: Size changed.");
                }
                else if (dateChanged)
                {
                    logInfo("LIC: XMLFileBaseExt.isExternalFileChanged: Date changed.");
                }
            }

            changed = syncApplicable && (!hasInternal || sizeChanged || dateChanged);
        }
        else
        {
            logInfo("LIC: XMLFileBaseExt.isExternalFileChanged: No external file.");
        }

        return changed;
    }

    /**
     * Return the path of the external archive file.
     * 
     * @return the path of the external archive file or <code>null</code> if this path has not been set.
     */
    protected String getExternalPath()
    {
        return externalFile == null ? null : externalFile.getAbsolutePath();
    }

    /**
     * Returns the internal file.
     * 
     * @return a string with the path of the internal file
     */
    public String getInternalPath()
    {
        return internalFile == null ? null : internalFile.getAbsolutePath();
    }

    /**
     * Set the file name and create internal and external archives for it.
     * 
     * @param file
     *            name of the file for which the archives are created. Use <code>null</code> to remove the associated
     *            files.
     */
    protected void applyFileName(String file) 
    {
        logDebug("LIC: XMLFileBaseExt.applyFileName: file name='%s'", file);

        if (file == null)
        {
            this.internalFile = null;
            this.externalFile = null;

            this.cachedState = null;
        }
        else
        {
            // Build and set the internal file
            this.internalFile = FileUtils.getInternalFile(context, file);

            // Must run before the state is created, because the state is bound to the externalFile
            // found here.
            locateCacheFile();

            // Read the cached file state
            this.cachedState = new CachedFileState(context, prefsName, externalFile, logger);
            this.cachedState.readState();
        }
    }

    /**
     * Determines the location of the external file, based on the name of the internal file.
     */
    public void locateCacheFile()
    {
        // Search order is cache directory, then external storage, then Downloads (legacy storage
        // only). If none exists, externalFile points to the non-existing external-storage path and
        // hasExternalFile is false.
        if (internalFile != null)
        {
            String fileName = internalFile.getName();

            this.externalFile = new File(context.getCacheDir(), fileName);

            // File not in 'cache' directory -> check the external file location.
            if (!this.externalFile.exists())
            {
                this.externalFile = FileUtils.getExternalFile(context, fileName);
            }

            // File still not exists and Android uses legacy storage: check in
            // public 'Downloads' directory.
            if (!this.externalFile.exists() && FileUtils.isLegacyStorage())
            {
                File downloadsFile = DownloadFiles.getDownloadFile(fileName);

                if (downloadsFile.exists())
                {
                    externalFile = downloadsFile;
                }
            }
        }
        else
        {
            this.externalFile = null;
        }
    }

    /**
     * Deletes the cache file, if the external file is located in the default cache directory.
     */
    public void deleteCacheFile()
    {
        if (externalFile != null)
        {
            // externalFile is non-null only after locateCacheFile found an internalFile. Only the
            // cache-directory copy is deleted, never a file in external storage or Downloads.
            String fileName = internalFile.getName();

            File cacheFile = new File(context.getCacheDir(), fileName);

            if (cacheFile.equals(externalFile))
            {
                externalFile.delete();
            }
        }
    }

    /**
     * States whether this file needs synchronization or not. Besides a changed external file, the internal pending
     * flag is checked as well, so a synchronization that has been marked pending is reported until a new file is read.
     *
     * @return true if synchronization is required.
     */
    public boolean needsSynchronization()
    {
        return this.pending || isExternalFileChanged();
    }

    /**
     * Sets the pending flag to true.
     */
    protected void markPending()
    {
        this.pending = true;
    }

    /**
     * Resets the pending flag to false.
     */
    public void clearPending()
    {
        this.pending = false;
    }

    /**
     * Return the synchronization state of the cache file.
     * 
     * @return the synchronization state.
     */
    public SyncState getSyncState()
    {
        // Without an applied file name there is no state, and synchronization reports
        // NotApplicable.
        return cachedState == null ? XMLFileBaseExt.SyncState.NotApplicable : cachedState.getSyncState();
    }

    /**
     * Defines the possible synchronization states.
     */
    public enum SyncState
    {
        /**
         * File is not synchronized or synchronization failed.
         */
        NotSynchronized,

        /**
         * Synchronization is not applicable for the file.
         */
        NotApplicable,

        /**
         * File is synchronized.
         */
        Synchronized
    }
}
