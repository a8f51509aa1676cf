package com.milerio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.milerio.android.res.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Useful methods for working with files.
 * 
 * <h3>About Files and Java Streams</h3>
 * 
 * This class provides some helper methods to handle Java streams.
 * 
 * <p>A stream is a Java concept and an abstract representation of an
 * arbitrary collection of bytes, such as files stored in the memory that may
 * be read or written to sequentially. Streams are an important concept in
 * programming as they can be used to provide a unified interface to various
 * sources of data.</p>
 * 
 * <p>In Java, there are two types of streams:</p>
 * 
 * <dl>
 * <dt>InputStream</dt>
 * <dd>A Java stream of data which may be read a byte at a time.</dd>
 * <dt>OutputStream</dt>
 * <dd>A Java stream of data to which bytes may be written.</dd>
 * </dl>
 * 
 * <p>Streams can be opened for {@code file:} and {@code content:}
 * {@link Uri}s.</p>
 */
public class FileUtils 
{
    /**
     * Gets whether the app is in legacy storage mode.
     * <p>
     * Before API 29 the app is always in legacy storage mode.
     * 
     * @return {@code true} on Android before API 29 or if the app is in legacy
     *         storage mode, {@code false} otherwise.
     */
    public static boolean isLegacyStorage()
    {
        // Environment.isExternalStorageLegacy() exists only from API 29 (Q), so older devices must
        // not reach the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return Environment.isExternalStorageLegacy();
        }
        else
        {
            return true;
        }
    }

    /**
     * Gets a {@link File} object representing a file with the given name that
     * is located in the app's external files directory.
     * <p>
     * The file is identified by the given name "within" the returned {@link
     * File}, which is not really existing but points to a location the file is
     * stored or will be stored.
     *
     * @param context
     *            the context
     * @param name
     *            a relative path for the returned {@link File}.
     * @return a {@link File} in the directory returned by
     *         {@link Context#getExternalFilesDir(String)}.
     */
    public static File getExternalFile(Context context, String name)
    {
        // getExternalFilesDir() may return null when external storage is unavailable. new
        // File(null, name) then yields a File built from name alone.
        File path = context.getExternalFilesDir(null);
        return new File(path, name);
    }

    /**
     * Gets an {@code File} object representing a file with the given name that
     * is located in the app's private storage and can be read and written by
     * this application. The file is identified by the given name "within" the
     * returned {@code File}, which is not really existing but points to a
     * location the file is stored or will be stored.
     * 
     * @param context
     *            the context
     * @param name
     *            a relative path for the returned file.
     * @return A {@code File} in the directory returned by
     *         {@link Context#getFilesDir()}.
     */
    public static File getInternalFile(Context context, String name) 
    {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Opens an {@link InputStream} that may be used to read a file at the
     * location specified by the given {@code content:} or {@code file:}
     * {@link Uri}.
     * 
     * @param context
     *            the context 
     * @param uri
     *            a file- or content-URI.
     * 
     * @return an {@link InputStream} that may be used to read a local file,
     *         whose location is specified by the given {@link Uri}, is
     *         returned;
     * 
     * @throws IOException
     *             if the scheme of the given {@link Uri} is not one of "file"
     *             or "content"; if the uri has no path component; if the uri is
     *             invalid or if the content resolver for the given uri's
     *             content provider could not be found.
     * @throws FileNotFoundException
     *             if the given file does not exists or the path component of
     *             the given {@link Uri} could not be found.
     */
    public static InputStream openUriInput(Context context, Uri uri) throws IOException
    {
        String scheme = uri.getScheme();
        InputStream stream;
        // The scheme match is case-sensitive. A URI without a scheme gives null and ends in the
        // "Unknown scheme" branch.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            stream = context.getContentResolver().openInputStream(uri);

        }
        else if (ContentResolver.SCHEME_FILE.equals(scheme))
        {
            // new File(null) would throw NullPointerException, so a file URI without a path is
            // turned into an IOException instead.
            if (uri.getPath() == null)
            {
                throw new IOException("Invalid file uri");
            }
            stream = openFileInput(new File(uri.getPath()));
        }
        else
        {
            throw new IOException("Unknown scheme");
        }

        return stream;
    }

    /**
     * Opens an {@link OutputStream} that may be used to write to a file at the
     * location specified by the given {@code content:} or {@code file:}
     * {@link Uri}.
     * 
     * @param context
     *            the contex.
     * @param uri
     *            a file- or content-URI.
     * 
     * @return an {@link OutputStream} that may be used to write to a local
     *         file, whose location is specified by the given {@link Uri}, is
     *         returned;
     * 
     * @throws IOException
     *             if the scheme of the given {@link Uri} is not one of "file"
     *             or "content"; if the uri has no path component; if the uri is
     *             invalid or if the content resolver for the given uri's
     *             content provider could not be found.
     * @throws FileNotFoundException
     *             if the given file does not exists or the path component of
     *             the given {@link Uri} could not be found.
     */
    public static OutputStream openUriOutput(Context context, Uri uri) throws IOException
    {
        String scheme = uri.getScheme();
        OutputStream stream;
        // Scheme handling mirrors openUriInput, so a URI that can be read here can also be
        // written.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            stream = context.getContentResolver().openOutputStream(uri);

        }
        else if (ContentResolver.SCHEME_FILE.equals(scheme))
        {
            if(uri.getPath() == null)
            {
                throw new IOException("Invalid file uri");
            }
            stream = openFileOutput(new File(uri.getPath()));
        }
        else
        {
            throw new IOException("Unknown scheme");
        }

        return stream;
    }

    /**
     * Opens an {@link InputStream} that may be used to read a file at the
     * given location.
     * 
     * @param file
     *            a {@link File}.
     * 
     * @return a read-only {@link InputStream}.
     * 
     * @throws FileNotFoundException
     *             if the file could not be opened for reading.
     */
    public static InputStream openFileInput(File file) throws FileNotFoundException
    {
        // The caller owns the returned stream and must close it, or hand it to copyStream, which
        // closes it.
        return new FileInputStream(file);
    }

    /**
     * Opens an {@link OutputStream} that may be used to write to a file at the
     * given file location; if the file not exists, it is created.
     * If the file exists, it is overwritten.
     * 
     * @param file
     *            The {@code File} to open for output.
     * 
     * @return a write-only {@link OutputStream}.
     * 
     * @throws FileNotFoundException
     *             if the file could not be opened for writing.
     */
    public static OutputStream openFileOutput(File file) throws FileNotFoundException
    {
        // FileOutputStream truncates an existing file to zero length on open. It does not create
        // missing parent directories; see createFile for that.
        return new FileOutputStream(file);
    }

    /**
     * Copies all bytes from the given input stream to the given output
     * stream. When this method returns, each of the given streams that was
     * not {@code null} is closed.
     * 
     * @param inStream
     *            the {@link InputStream} to copy from.
     * @param outStream
     *            the {@link OutputStream} to write to.
     * 
     * @throws IOException
     *             if an I/O error occurs.
     */
    public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException
    {
        // Both streams are always closed on return, even when reading or writing fails, so callers
        // give up ownership of both. Only a failing close of the output after a complete copy is
        // reported; other exceptions thrown by close() are swallowed.
        try
        {
            // Bytes are copied in 1024-byte chunks. A 2500-byte source takes reads of 1024, 1024
            // and 452 bytes before read() signals the end.
            byte[] buffer = new byte[1024];
            int n;
            while ((n = inStream.read(buffer)) > 0)
            {
                outStream.write(buffer, 0, n);
            }
            outStream.close();
        }
        finally
        {
            // The null checks let the output stream still be closed when the input stream is null.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException ignored)
                {
                    // ignore
                }
            }

            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ignored)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Copies the given source file to the given destination file.
     * 
     * @param src
     *            the source {@link File}.
     * @param dst
     *            the destination {@link File}.
     * 
     * @throws FileNotFoundException
     *             if the source file could not be found.
     * @throws IOException
     *             if the destination file could not be opened for writing.
     * @throws IOException
     *             if the source file could not be opened for reading.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        // The source is opened first. A missing source therefore fails before openFileOutput
        // truncates or creates the destination.
        InputStream    inStream  = openFileInput(src);
        OutputStream   outStream;
        try
        {
            outStream = openFileOutput(dst);
        }
        catch (IOException e)
        {
            // The source is closed when the destination cannot be opened.
            inStream.close();
            throw e;
        }
        copyStream(inStream, outStream);
    }

    /**
     * Copies the file at the given source {@link Uri} into the specified
     * destination file.
     * 
     * @param context
     *            the context.
     * @param src
     *            the source {@link Uri}.
     * @param dst
     *            the destination {@link File}.
     * 
     * @throws FileNotFoundException
     *             if either source file could not be found.
     * @throws IOException
     *             if the destination file could not be opened for writing.
     * @throws IOException
     *             if the source file could not be opened for reading.
     */
    public static void copyUriToFile(Context context, Uri src, File dst) throws IOException
    {
        // The source URI is opened first, so an unreadable URI leaves dst untouched.
        InputStream inputStream = openUriInput(context, src);
        OutputStream outStream;
        try
        {
            outStream = openFileOutput(dst);
        }
        catch (IOException e)
        {
            // The source is closed when the destination cannot be opened.
            inputStream.close();
            throw e;
        }
        copyStream(inputStream, outStream);
    }

    /**
     * Copies the given source file into the file represented by the given
     * destination {@link Uri}.
     * 
     * @param context
     *            the context.
     * @param src
     *            the source {@link File}.
     * @param dst
     *            the destination {@link Uri}.
     * 
     * @throws FileNotFoundException
     *             if the source file could not be found.
     * @throws IOException
     *             if the destination uri is invalid.
     * @throws IOException
     *             if the source file could not be opened for reading.
     */
    public static void copyFileToUri(Context context, File src, Uri dst) throws IOException
    {
        // The source file is opened first, so a missing file never opens, and so never truncates,
        // the destination document.
        InputStream inputStream = openFileInput(src);
        OutputStream outStream;
        try
        {
            outStream = openUriOutput(context, dst);
        }
        catch (IOException e)
        {
            // The source is closed when the destination cannot be opened.
            inputStream.close();
            throw e;
        }
        copyStream(inputStream, outStream);
    }

    /**
     * Copies the file contained at the given {@link Uri} to a cache file,
     * the name of which is defined by the given name argument.
     * <p>The method returns the {@link File} object, created for file where the
     * contents of the given {@link Uri} were copied to.</p>
     * 
     * <h3>Cleaning Up</h3>
     * <p>It is a good practice to clean up the cache file(s), if they are not
     * to be used anymore.</p>
     * 
     * @param context
     *            the context.
     * @param src
     *            the source {@link Uri}.
     * @param name
     *            the name of the cache file, where the contents of the uri
     *            are copied to.
     * 
     * @return the {@link File} object, where source's content has been
     *         copied to.
     * 
     * @throws IOException
     *             if the copy fails.
     */
    public static File copyUriToCache(Context context, Uri src, String name) throws IOException
    {
        // A cache file of the same name is overwritten. The caller is responsible for deleting the
        // file when done.
        File tempFile = new File(context.getCacheDir(), name);
        copyUriToFile(context, src, tempFile);
        return tempFile;
    }

    /**
     * Moves the given source file to the given destination file.
     * <p>At first, it tries to rename the source to the specified destination.
     * If that fails, the source file is copied to the destination and then
     * deleted; if the source file cannot be deleted, the copy is deleted and
     * an {@link IOException} is thrown.</p>
     * 
     * @param src
     *            the source {@link File}.
     * @param dst
     *            the destination {@link File}.
     * 
     * @throws IOException
     *             if either source or destination file could not be opened.
     * @throws IOException
     *             if the source file could not be removed.
     */
    public static void moveFile(File src, File dst) throws IOException
    {
        // Rename the old file...
        if (!src.renameTo(dst))
        {
            // ... if that fails --> copy and delete it...
            copyFile(src, dst);

            // ... delete the original file, if possible.
            if (!src.delete())
            {
                // delete the copy of the original file.
                dst.delete();
                // This is reached when renameTo failed and the copy succeeded but the source could
                // not be deleted. The copy has already been removed, so the file exists only at
                // src when this exception is thrown.
                throw new IOException("Cannot remove the file '" + src.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Moves the given source file to the given destination file.
     * 
     * @param src
     *            the source file name.
     * @param dst
     *            the destination file name.
     * 
     * @throws NullPointerException
     *             if the given source or the destination path name string is
     *             {@code null}.
     * @throws IOException
     *             if either source or destination file could not be opened.
     * @throws IOException
     *             if the source file could not be removed.
     * 
     * @see #moveFile(File, File)
     */
    public static void moveFileByPath(String src, String dst) throws IOException
    {
        // new File(null) throws NullPointerException, which gives the documented behaviour for
        // null paths.
        moveFile(new File(src), new File(dst));
    }

    /**
     * Creates all parent directories of the given path and, if requested,
     * the file itself.
     * <p>Note that permissions might be necessary to modify the external
     * storage.</p>
     * 
     * @param absolutePath
     *            the path of the file to create.
     * @param create
     *            {@code true} to also create the file, {@code false} to create
     *            only the directories.
     * 
     * @throws IOException
     *             if the file or the directory cannot be created.
     */
    public static void createFile(String absolutePath, boolean create) throws IOException
    {
        File file = new File(absolutePath);
        // getParentFile() is null for a bare name such as "a.txt". In that case no directory is
        // created.
        File dir = file.getParentFile();

        // Create the directory, if needed
        if (dir != null)
        {
            // The result of mkdirs() is not used because it also returns false when the directory
            // already exists. isDirectory() decides instead.
            dir.mkdirs();
            if (!dir.isDirectory())
            {
                throw new IOException("Cannot create directory '" + dir.getAbsolutePath() + "'.");
            }
        }

        // createNewFile() returns false when the file already exists. The isFile() check makes an
        // existing regular file acceptable, while an existing directory of that name still fails.
        if (create && (!file.createNewFile() && !file.isFile()))
        {
            throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");
        }
    }
    
    /**
     * Lets the user pick a file. If no file picker can be started, a dialog
     * offering to install a file manager is shown.
     * 
     * @param activity The current {@link Activity}
     * @param requestCode The requestCode to use; the intent has the category {@link Intent#CATEGORY_OPENABLE}.
     * @param contentType The mime type to use. If none is specified a default "*\/*" is used.
     */
    public static void pickFile(final Activity activity, int requestCode, String contentType) 
    {
        try 
        {
            // Both null and an empty type fall back to matching any type.
            if (contentType == null || contentType.isEmpty())
            {
                contentType = "*/*"; // fallback
            }
            
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    
            {
                intent.setType(contentType);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                
                // A second, device-specific pick action is offered in the chooser. It receives the
                // same type through its CONTENT_TYPE extra.
                Intent wrapperIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                wrapperIntent.putExtra("CONTENT_TYPE", contentType);
                
                Intent chooser = Intent.createChooser(intent, null);
                // EXTRA_INITIAL_INTENTS lists the wrapper in the chooser next to the GET_CONTENT
                // handlers.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {wrapperIntent});

                activity.startActivityForResult(chooser, requestCode);
            }
        } 
        catch (Exception exe) 
        {
            // Any exception while building or starting the chooser leads to the offer to install a
            // file manager.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppResources.StringIds.file_manager_missing_title);
            builder.setMessage(AppResources.StringIds.file_manager_missing_message);
            builder.setPositiveButton(AppResources.StringIds.file_manager_install, (dialog, which) -> openPlayStore(activity, dialog, which))
                   .setNegativeButton(AppResources.StringIds.file_manager_cancel, (dialog, which) -> cancelDialog(dialog, which));
            
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    private static void openPlayStore(Activity activity, DialogInterface dialog, int which)
    {
        // This opens the store page through ACTION_VIEW. The dialog itself is not cancelled here.
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        playIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.rhmsoft.fm&hl=en"));
        activity.startActivity(playIntent);
    }
    
    private static void cancelDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
