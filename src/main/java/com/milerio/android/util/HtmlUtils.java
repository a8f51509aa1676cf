/*
 * Converts an HTML string to styled text, passing FROM_HTML_MODE_LEGACY on Android N (API 24) and
 * later and using the single-argument form on older releases.
 */
package com.milerio.android.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtils 
{
    public static Spanned fromHtml(String source)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
        {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } 
        else 
        {
            @SuppressWarnings("deprecation")
            Spanned fromHtml = Html.fromHtml(source);
            return fromHtml;
        }

    }
}
