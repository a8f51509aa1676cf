package com.milerio.android.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * The class provides supporting methods for processing files in the download
 * directory of the current device.
 */
public class DownloadFiles
{
    /**
     * Lazily created singleton that resolves file names in the download directory. The base class
     * uses a fixed "Download" folder below the external storage root.
     */
    private static class StorageDirectory
    {
        private final String storageRoot;
        private String downloadDir;

        private static StorageDirectory instance;

        StorageDirectory()
        {
            super();
            
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // For example, a storage root of "/sdcard" gives "/sdcard/Download".
            downloadDir = storageRoot + "/Download";
        }

        File resolveFile(final String filename)
        {
            return new File(downloadDir, filename);
        }
        
        /**
         * Get the storage directory instance (lazy).
         * 
         * @return The instance.
         */
        static StorageDirectory getInstance()
        {
            if (instance == null)
            {
                try
                {
                    // API 8 introduced getExternalStoragePublicDirectory(). Older devices keep the
                    // fixed path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) // API < 8
                    {
                        instance = new StorageDirectory();
                    }
                    else
                    {
                        instance = new PublicDownloadDirectory();
                    }
                }
                catch(Throwable e)
                {
                    // Any failure while building the public-directory variant falls back to the
                    // fixed path, so getInstance() always returns an instance.
                    instance = new StorageDirectory();
                }
            }
            return instance;
        }
    }

    private static class PublicDownloadDirectory extends StorageDirectory
    {
        private PublicDownloadDirectory()
        {
            super();
            
            final File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The public directory replaces the fixed path only if it exists on disk.
            if (publicDir.exists())
            {
                if (!publicDir.getAbsolutePath().equals(super.downloadDir))
                {
                    super.downloadDir = publicDir.getAbsolutePath();
                }
            }
        }
    }
    
    /**
     * Returns a {@link File} object for the given file name located in the
     * download directory of the external storage.
     * 
     * @param filename
     *            the name of the file, relative to the download directory.
     * 
     * @return the {@link File} object of the specified file name.
     */
    @Deprecated
    public static File getDownloadFile(final String filename)
    {
        return StorageDirectory.getInstance().resolveFile(filename);
    }
}
