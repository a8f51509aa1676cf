package com.milerio.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.milerio.android.res.AppResources.StringIds;

import java.io.File;
import java.io.IOException;

/**
 * Creating documents using the Storage Access Framework.
 */
public class DocumentPicker
{
    /**
     * Lets the user choose where to create a new document.
     * 
     * @param activity
     *            the calling activity.
     * @param requestCode
     *            the request code used for
     *            {@link Activity#startActivityForResult(Intent, int)}.
     * @param contentType
     *            the mime type of the document.
     * @param title
     *            the suggested title of the document.
     */
    public static void createDocument(Activity activity, int requestCode, String contentType, String title)
    {
        // ACTION_CREATE_DOCUMENT lets the user choose where to create the document. The chosen URI
        // comes back in onActivityResult.
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);

        saveIntent.setType(contentType);
        // The title is only a suggestion, and the user may change the name.
        saveIntent.putExtra(Intent.EXTRA_TITLE, title);
        try
        {
            activity.startActivityForResult(saveIntent, requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(activity, activity.getString(StringIds.no_app_found), 
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Method to be called from onActivityResult to copy saveTo into the chosen document.
     * @return true if the result code is {@link Activity#RESULT_OK}.
     */
    public static boolean saveResultToFile(Context context, int resultCode, Intent data, File saveTo) throws IOException
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // RESULT_OK without a data URI still returns true, although nothing was copied.
            if (data != null && data.getData() != null)
            {
                // copyStream closes both streams, even when the copy fails.
                FileUtils.copyFileToUri(context, saveTo, data.getData());
            }

            return true;
        }
        else
        {
            return false;
        }
    }
    
}
