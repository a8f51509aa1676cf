/*
 * Records whether the user accepted the terms of service and privacy policy by saving the current
 * version strings from resources in the default shared preferences. A policy counts as accepted
 * only while the saved string equals the current resource string, so changing a version resource
 * makes its check return false until markTermsAccepted runs again.
 */
package com.milerio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milerio.android.res.AppResources.StringIds;

public class TermsAcceptance
{
    public static boolean hasAcceptedTos(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("tos_version", "").equals(context.getString(StringIds.tos_version));
    }

    public static boolean hasAcceptedPrivacyPolicy(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("privacy_policy_version", "").equals(context.getString(StringIds.privacy_policy_version));
    }

    public static void markTermsAccepted(Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("tos_version", context.getString(StringIds.tos_version));
        editor.putString("privacy_policy_version", context.getString(StringIds.privacy_policy_version));
        // Both versions are written in one edit; apply commits asynchronously.
        editor.apply();
    }
}
