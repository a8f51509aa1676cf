/*
 * Keeps one process-wide manager that decides when to show the permission dialog or activity, and
 * that reacts to the callbacks those screens send back. getInstance creates the manager on its
 * first call and registers it with a static Handler on the main looper. The permission screens
 * post integer messages through sendCallback or sendFinishedBroadcast, and handleMessage forwards
 * them to the registered manager. checkPermissionsImpl raises the open counter while permissions
 * are missing, and the dialog and finish paths reset it. After the finished message the manager is
 * unregistered, and later messages are dropped until getInstance registers it again.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.milerio.commons.logger.Logger2;

import java.util.EnumSet;

public class AskPermissionManager {
	protected static Logger2 logger = PermissionManager.logger;

	/**
	 * Static so the static send methods can post without an instance; bound to the main looper, so
	 * every message is handled on the UI thread.
	 */
	private final static MessageHandler handler = new MessageHandler();

	// Static members
	private static AskPermissionManager instance = null;

	// Counter to limit the number of automatically called Ask-Permission-Activities
	private static class OpenCounter {
		private final int maxCount;
		private int count;

		private OpenCounter(int maxCount) {
			this.maxCount = maxCount;
			// The count starts equal to maxCount, so isLimitReached() is already true until
			// reset() sets it to 0. With maxCount 3, three increments after a reset reach the
			// limit again.
			this.count = maxCount;
		}

		private int getMaxCount() {
			return maxCount;
		}

		private int getCount() {
			return count;
		}

		private void increment() {
			++count;
		}

		private void reset() {
			count = 0;
		}

		private boolean isLimitReached() {
			return count >= maxCount;
		}
	}

	private static class MessageHandler extends Handler {
		/**
		 * The manager that receives messages; while it is null, messages are logged and ignored.
		 */
		private AskPermissionManager manager;

		public MessageHandler() {
			super(Looper.getMainLooper());

			manager = null;
		}

		public void setManager(AskPermissionManager manager) {
			this.manager = manager;
		}

		public void clearManager() {
			this.manager = null;
		}

		public boolean hasManager() {
			return (manager != null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			logger.debug("-- handleMessage: m_manager=%s", manager);
			// Drops messages that arrive after unregisterManager, for example a callback posted
			// after the finished message was processed.
			if (manager == null) {
				return;
			}

			logger.debug("-- HANDLER: ID=%d (arg1=%d, arg2=%d, obj=%s)", msg.what, msg.arg1, msg.arg2, msg.obj);
			switch (msg.what) {
				case 1002:
					// The a-p-Activity requests the app system settings
					manager.openAppSystemSettings(manager.context);
					break;

				case 1000:
					// The a-p-Activity has finished successfully
					AskPermissionManager mgr = manager;
					Class<? extends Activity> activityClass = null;
					// msg.obj carries a class only when sendFinishedBroadcast was given one;
					// otherwise no successor is started.
					if (msg.obj instanceof Class) {
						activityClass = (Class<? extends Activity>) msg.obj;
					}

					mgr.resetOpenCounter();
					if (activityClass != null) {
						mgr.openSuccessorActivity(mgr.context, activityClass);
					}

					mgr.unregisterManager();
					break;

				case 1001:
					// Open the a-p-Activity again
					manager.openPermissionsActivity(manager.context, null);
					break;

				default:
					logger.warn("-- Internal Error: Unhandled broadcast action ID: %d", msg.what);
					break;
			}
		}
	}

	// Instance members

	private final Context context;
	private final Class<? extends Activity> successorActivity; // Optional: Activity to start when the permission check has finished

	private final OpenCounter openCounter;

	private AskPermissionManager(Context context, int maxOpenCount, Class<? extends Activity> successorActivity) {
		super();

		// Keeps only the application context, so the long-lived singleton holds no Activity.
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
		// context, which is why each start below sets it.
		this.context = (context == null ? null : context.getApplicationContext());

		openCounter = new OpenCounter(maxOpenCount);
		this.successorActivity = successorActivity;
	}

	private static AskPermissionManager create(Context context, int maxOpenCount,
			Class<? extends Activity> successorActivity) {
		logger.debug("-- AskPermissionManager:create");

		instance = new AskPermissionManager(context, maxOpenCount, successorActivity);
		instance.registerManager();
		return instance;
	}

	public static AskPermissionManager getInstance(Context context, int maxOpenCount) {
		return getInstance(context, maxOpenCount, null);
	}

	public static AskPermissionManager getInstance(Context context, int maxOpenCount,
			Class<? extends Activity> successorActivity) {
		// Only the first call creates the manager; later calls ignore maxOpenCount and
		// successorActivity and return the existing one.
		if (instance == null) {
			create(context, maxOpenCount, successorActivity);
		}

		logger.debug("-- AskPermissionManager:getInstance");
		// Registers the manager again after the finished message cleared it, so callbacks reach it
		// once more.
		if (!handler.hasManager()) {
			instance.registerManager();
		}

		return instance;
	}

	public boolean checkPermissions() {
		// Without accepted terms, missing permissions open the dialog only when the counter is at
		// its limit; otherwise the counter is raised and false is returned.
		return checkPermissionsImpl(true, false, null, false, false);
	}

	public boolean checkPermissionsAndShowDialog(EnumSet<Permission> permissions) {
		// termsAccepted is true here, so any missing permission opens the dialog at once, whatever
		// the counter says.
		return checkPermissionsImpl(true, true, permissions, false, true);
	}

	private boolean checkPermissionsImpl(boolean requiresAbsoluteServiceOK, boolean requiresParanoidValidation,
			EnumSet<Permission> permissions, boolean forStorage, boolean termsAccepted) {

		final EnumSet<Permission> missingPermissions = PermissionManager.findMissingPermissions(context,
				requiresAbsoluteServiceOK, requiresParanoidValidation, permissions, forStorage);
		boolean dialogOpened = false;

		logger.debug("-- checkPermissions - missingPermissions=%s ", missingPermissions);
		if (!missingPermissions.isEmpty()) {
			logger.debug("-- checkPermissions - current=%d max=%d ", openCounter.getCount(), openCounter.getMaxCount());
			if (termsAccepted || openCounter.isLimitReached()) {
				openPermissionsDialog(context, missingPermissions);
				dialogOpened = true;
			} else {
				openCounter.increment();
			}
		}

		return dialogOpened;
	}

	public void openPermissionsSettings() {
		final Bundle bundle = new Bundle();
		// The permissions activity is expected to read this key to start on its settings screen.
		bundle.putBoolean("START_PREFERENCES", true);
		openPermissionsActivity(context, bundle);
	}

	public void openPermissionsDialog(Context context, EnumSet<Permission> missingPermissions) {
		logger.debug("-- openPermissionsDialog");

		// Resets before showing, so the cycle of automatic checks starts from zero after the
		// dialog.
		resetOpenCounter();

		final Intent dialogIntent = new Intent(context, AskPermissionsDialog.class);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dialogIntent.putExtra(AskPermissionsDialog.EXTRA_MISSING_PERMISSIONS, missingPermissions);
		context.startActivity(dialogIntent);
	}

	protected void openPermissionsActivity(Context context, Bundle bundle) {
		logger.debug("-- openPermissionsActivity - Extras: %s", bundle);

		final Intent startIntent = new Intent(context, AskPermissionsActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (bundle != null) {
			startIntent.putExtras(bundle);
		}

		context.startActivity(startIntent);
	}

	protected void openSuccessorActivity(Context context, Class<? extends Activity> successorActivity) {
		if (successorActivity != null) {
			logger.debug("-- openSuccessorActivity");

			final Intent startIntent = new Intent(context, successorActivity);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			context.startActivity(startIntent);
		}
	}

	protected void openAppSystemSettings(Context context) {
		logger.debug("-- openAppSystemSettings");

		// Builds a package URI for this app so the system settings open on this app's details
		// page.
		final Uri appUri = Uri.fromParts("package", context.getPackageName(), null);

		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(appUri);
		context.startActivity(intent);
	}

	protected void registerManager() {
		handler.setManager(this);
	}

	protected void unregisterManager() {
		handler.clearManager();
	}

	// Broadcasts

	static void sendCallback(int action) {
		logger.verbose("-- Send Callback: " + action);
		// Posts to the main looper; handleMessage runs later, not inside this call.
		handler.sendEmptyMessage(action);
	}

	static void sendFinishedBroadcast(Class<? extends Activity> activityClass) {
		logger.verbose("-- Send Callback: FINISHED");

		Message msg;
		if (activityClass != null) {
			msg = handler.obtainMessage(1000, activityClass);
			logger.verbose("-- BROADCAST_FINISHED:Activity to start: " + activityClass.getName());
		} else {
			msg = handler.obtainMessage(1000);
		}

		handler.sendMessage(msg);
	}

	public void resetOpenCounter() {
		openCounter.reset();
		logger.verbose("-- resetOpenCounter - count = %d", openCounter.getCount());
	}

	Class<? extends Activity> getSuccessorActivity() {
		return successorActivity;
	}
}
