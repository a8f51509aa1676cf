package com.milerio.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Names of the files behind content and file URIs.
 */
public class UriHelper
{
    /**
     * @return the display name of the document (the name the user sees), or the last path segment
     *         of the URI when the provider does not tell it.
     */
    public static String getDisplayName(Context context, Uri uri)
    {
        String name = null;
        if ("content".equals(uri.getScheme()))
        {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null)
        {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * @return the file name of the document without any path, e.g. "license.xml".
     */
    public static String getFileName(Context context, Uri uri)
    {
        final String name = getDisplayName(context, uri);
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }
}
