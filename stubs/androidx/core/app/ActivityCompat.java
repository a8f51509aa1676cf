// Stand-in for androidx.core's ActivityCompat: hands the runtime permission calls on to the framework's own
// Activity methods (API 23 and later).
package androidx.core.app;

import android.app.Activity;

/** Runtime permission helpers for an activity. */
public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
