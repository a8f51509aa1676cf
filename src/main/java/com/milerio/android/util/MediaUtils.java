package com.milerio.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.milerio.android.TApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides some additional utility methods to process media files.
 * 
 */
public class MediaUtils
{
    /**
     * Creates a folder in the pictures directory of the SD card and a new
     * filename that should be used to taking a picture or video.
     * 
     * @param mediaType
     *            the type media output to take the file for: 1 for an image,
     *            2 for a video.
     * @param folderName
     *            the name of the folder that contains the {@link File}.
     * 
     * @return An {@link File} object to referencing the new filename, or
     *         {@code null} for an unknown media type.
     * 
     * @throws IOException
     *             if the required folder could not be created.
     */
    public static File createMediaFile(int mediaType, String folderName) throws IOException
    {
        // The folder is created below the public Pictures directory, not in app-private storage.
        File dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folderName);

        // Create storage dir if it does not exist
        if (!dirFile.exists() && !dirFile.mkdirs())
        {
            // mkdirs() returns false for a folder that already exists, which is why exists() is
            // checked first. This line is reached only when the folder is missing and could not be
            // created.
            throw new IOException("failed to create directory '" + dirFile.getPath() + "'");
        }

        // Create timestamp to guarantee uniqueness
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // The "yyyyMMdd_HHmmss" stamp has one-second resolution. Two calls within the same second
        // produce the same file name.
        File file;
        switch (mediaType)
        {
        case 1: // image
        {
            file = new File(dirFile.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            break;
        }
        case 2: // video
        {
            file = new File(dirFile.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            break;
        }
        // An unknown type returns null, but only after the folder has already been created.
        default:
        {
            // unknown type, fail!
            file = null;
            break;
        }
        }

        return file;
    }

    /**
     * Notify gallery media scanner. When a media file is saved inside a newly
     * created folder, an intent should be send to media scanner so the new
     * folder can be recognized. If not recognized, the folder is not shown
     * in the gallery.
     * 
     * @param context
     *            the {@link Context} to use.
     * @param fileUri
     *            the {@link Uri} of the media file.
     */
    public static void scanMediaFile(Context context, Uri fileUri)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(fileUri);
        // The scan is requested by broadcast. Nothing reports when or whether it finished.
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * @param context Context of the application 
     * @param imageUri Uri of the file for which a thumnail ist to be queried
     * @param is4KTumbnail {@code true} to load a larger (mini kind) thumbnail, {@code false} to load a micro kind thumbnail
     * @return A Bitmap-Thumbnail for the given {@link Uri} 
     */
    public static Bitmap getThumbnail(Context context, Uri imageUri, boolean is4KTumbnail)
    {
        if (imageUri == null) return null;
        long imageId = 0;

        // Below API 19 the thumbnail is looked up by the image's MediaStore id. From API 19 on the
        // document URI is used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            //For android OS < 4.4 check if id of image is available
            Cursor cursor = null;
            try
            {
                String[] projection = { MediaStore.Images.Media._ID };
                cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
                if(cursor != null)
                {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    if (cursor.moveToFirst())
                        imageId = cursor.getLong(columnIndex);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            
            // An id of 0, including the case where the query returned no cursor or no row, is
            // treated as "not found", and null is returned.
            if (imageId != 0)
            {
                // The newer branch requests 512x384 or 96x96 for the same two sizes.
                int thumbnailKind = is4KTumbnail ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
                return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, thumbnailKind, null);
            }
        }
        else
        {
            //for android OS >= 4.4 DocumentsContracts API provides thumnail
            Point thumbnailPoint = is4KTumbnail ? new Point(512, 384) : new Point(96, 96);
            try
            {
                // Any failure, including a URI that is not a document URI, is logged and ends in a
                // null return.
                return DocumentsContract.getDocumentThumbnail(context.getContentResolver(), imageUri, thumbnailPoint, null);
            }
            catch (Throwable e)
            {
                TApplication.logException("Error while getting document thumbnail", e); 
            }
        }
        return null;
    }

    /**
     * Scans the given media files ({@code path}) with a media scanner connection.
     * 
     * @param context
     *            the {@link Context} to use.
     * @param paths
     *            an array of file paths that are to be scanned.
     *
     */
    public static void scanFiles(Context context, String[] paths)
    {
        // Null MIME types leave type detection to the scanner. No completion callback is
        // registered.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
