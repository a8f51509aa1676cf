/*
 * Reads the feature switch from a boolean resource of the given context.
 */
package com.milerio.android;

import android.content.Context;
import android.content.res.Resources;

import com.milerio.android.res.AppResources;

public class FeatureFlags {

  public static boolean isFeatureEnabled(Context context) {
    Resources res = context.getResources();
    return res.getBoolean(AppResources.BooleanIds.FEATURE_ENABLED);
  }

}
