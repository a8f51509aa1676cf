package com.milerio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.milerio.android.res.AppResources.StringIds;

/**
 * Utility class to check and enable some radios. Actually supports Bluetooth
 * and GPS.
 */
public class RadioSettings
{
    /**
     * Returns <code>true</code> if Bluetooth is enabled.
     * 
     * @return {@code true} if Bluetooth is enabled; {@code false} otherwise.
     */
    public static boolean isBluetoothEnabled()
    {
        // getDefaultAdapter() returns null on devices without Bluetooth, so such devices report
        // "disabled" instead of throwing.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Enables Bluetooth, if required.
     * 
     * @param activity
     *            the calling activity;
     * @param requestCode
     *            the request code to use if a dialog is presented to the user.
     * 
     * @return {@code true} if Bluetooth is available on this device; {@code
     *         false} otherwise.
     * 
     * @see Activity#startActivityForResult(Intent, int)
     * @see BluetoothAdapter#ACTION_REQUEST_ENABLE
     */
    public static boolean enableBluetooth(Activity activity, int requestCode)
    {
        // The return value tells only whether an adapter exists. Whether the user actually turned
        // Bluetooth on arrives later in onActivityResult with the given requestCode.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean available = adapter != null;

        // The enable request is started only when an adapter exists and is off. If Bluetooth is
        // already on, nothing is shown.
        if (available && !adapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, requestCode);
        }

        return available;
    }

    /**
     * Returns <code>true</code> if GPS is enabled.
     * 
     * @param context
     *            the context
     * @return {@code true} if GPS is enabled; {@code false} otherwise.
     */
    public static boolean isGpsEnabled(Context context)
    {
        // Only the GPS provider is checked. Network-based location being on does not count as
        // enabled.
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks if Gps is turned on, and – if requested – displays an alert
     * dialog.
     * 
     * @param context
     *            the calling context;
     * @param showDialog
     *            if Gps is turned off, {@code true} will display an alert
     *            dialog; {@code false} will immediately show the system Gps
     *            settings screen.
     * @param dialogMessage
     *            if <code>showDialog == true</code>, you may customize the
     *            alert dialogs message with this string parameter. If {@code
     *            null}, a
     *            default dialog message will be used.
     * @param goHome
     *            if set to {@code true} the device goes to the home screen when
     *            the alert dialog is canceled; if set to {@code false} the
     *            dialog will be canceled without closing the current activity,
     *            thus you can handle the cancelation on your own.
     * @param goHomeMessage
     *            the message to display if <code>goHome == true</code>.
     * 
     * @return if a dialog has been displayed the dialog is returned;
     *         {@code null} otherwise.
     */
    public static AlertDialog showGpsDialog(final Context context, boolean showDialog, String dialogMessage,
            final boolean goHome, final String goHomeMessage)
    {
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS already on, nothing is shown and null is returned. That is the same result as
        // the no-dialog branch, so callers cannot tell the two apart by the return value.
        if (!mgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            if (showDialog)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (dialogMessage == null)
                {
                    // Only null selects the default message; an empty string is used as given.
                    dialogMessage = context.getString(StringIds.enable_gps_message);
                }
                builder.setMessage(dialogMessage)
                       .setPositiveButton(android.R.string.ok, (dialog, which) -> openLocationSettings(context, dialog, which))
                       .setNegativeButton(android.R.string.cancel, (dialog, which) -> 
                               showMessageThenHome(goHome, context, goHomeMessage, dialog, which));

                AlertDialog dialog = builder.create();
                // The dialog is shown before it is returned, so the caller receives a visible
                // dialog it may dismiss.
                dialog.show();

                return dialog;
            }
            else
            {
                // Without a dialog the settings screen is opened directly and there is no dialog
                // to return.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    private static void openLocationSettings(Context context, DialogInterface dialog, int which)
    {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    
    private static void showMessageThenHome(boolean goHome, Context context, String goHomeMessage,
            DialogInterface dialog, int which)
    {
        if (goHome)
        {
            // The toast is queued before leaving, so the message still appears after the home
            // screen comes to the front.
            Toast.makeText(context, goHomeMessage, Toast.LENGTH_LONG).show();

            // Go to "Home"
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_CLEAR_TOP is set with setFlags, which replaces any flags set earlier
            // on this intent.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(homeIntent);

        }
        else
        {
            // Cancelling fires the dialog's cancel listener, which lets the caller handle the
            // refusal itself.
            dialog.cancel();
        }
    }
}
