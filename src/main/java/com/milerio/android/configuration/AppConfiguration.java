package com.milerio.android.configuration;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.List;

public class AppConfiguration {

  private static AppConfiguration instance;
  static final Logger2 logger = LoggerFactory.getLogger("TEC-IT " + AppConfiguration.class.getSimpleName());

  private Bundle restrictions;
  private final Context context;

  /**
   * Lazily created; later calls return the same instance and ignore their context argument.
   */
  public static AppConfiguration getInstance(Context context) {
    if (instance == null) {
      instance = new AppConfiguration(context);
    }
    return instance;
  }

  private AppConfiguration(Context context) {
    // The application context is kept so the singleton does not retain an activity.
    this.context = context.getApplicationContext();
    restrictions = null;
    // The result is discarded; the call only produces the debug log line.
    isManagedProfile(context);
  }

  public synchronized void load() {
    RestrictionsManager manager =
            (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

    // Replaces any previously loaded bundle. Until load runs, getRestrictions returns an empty
    // bundle and hasRestrictions is false.
    restrictions = manager.getApplicationRestrictions();

    if (!isValid()) {
      logger.warn("App configuration is invalid.");
    }
  }

  /**
   * Convert an array of Parcelable to an array of Bundle.
   *
   * @param parcelables the array of parcelable to be converted to an array of Bundles.
   * @return An array of {@link Bundle}
   */
  public static Bundle[] toBundles(Parcelable[] parcelables) {
    // Null input gives null and an empty array gives an empty array. Every element must be a
    // Bundle or the cast throws ClassCastException.
    Bundle[] bundles = null;
    if (parcelables != null) {
      bundles = new Bundle[parcelables.length];
      for (int i = 0; i < parcelables.length; i++) {
        bundles[i] = (Bundle) parcelables[i];
      }
    }
    return bundles;
  }

  /**
   * Verifies if one of the active device admins is a profile owner app.
   *
   * @param context application context
   * @return true, if the app is running in a work profile or in a fully-set managed profile, otherwise false.
   */
  public static boolean isManagedProfile(Context context) {
    DevicePolicyManager manager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    boolean isManagedProfile = false;
    List<ComponentName> admins = manager.getActiveAdmins();
    // getActiveAdmins returns null when no admin is active.
    if (admins != null) {
      for (ComponentName admin : admins) {
        if (manager.isProfileOwnerApp(admin.getPackageName())) {
          isManagedProfile = true;
          break;
        }
      }
    }
    if (isManagedProfile) {
      logger.debug("-- Running in work or managed profile.");
    }
    return isManagedProfile;
  }

  /**
   * Verifies if restrictions have been defined.
   * @return true if the are restrictions, otherwise false.
   */
  public synchronized boolean hasRestrictions() {
    return (restrictions != null) && !restrictions.isEmpty();
  }

  // Restrictions are invalid while the system still reports them as pending.
  public synchronized boolean isValid() {
    boolean valid = true;
    // The pending flag is checked only on API 22 and above. Older devices, or no loaded
    // restrictions, count as valid.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (restrictions != null) {
        valid = !restrictions.getBoolean("restrictions_pending", false);
      }
    }
    return valid;
  }

  public synchronized Bundle getRestrictions() {
    Bundle copy = null;
    if (restrictions == null) {
      copy = new Bundle();
    } else {
      // Callers get a copy, so adding or removing keys on it leaves the stored restrictions
      // unchanged. The result is never null.
      copy = new Bundle(restrictions);
    }
    return copy;
  }

  public FeedbackSender getFeedbackSender() {
    // Each call creates a new sender with its own queue and status.
    return new FeedbackSender(context);
  }

  public TAppConfigCallback createCallback(TAppConfigCallback.Callback handler) {
    return new TAppConfigCallback(context, handler);
  }
}
