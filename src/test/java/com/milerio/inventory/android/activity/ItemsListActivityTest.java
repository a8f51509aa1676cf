/*
 * Runs the launcher screen against StdIOLocalService, bound through Robolectric's service shadow,
 * with Robolectric's Bluetooth adapter and a bonded remote device as the scanner.
 * RecordingActivity is launched instead of ItemsListActivity and appends every state it is told to
 * the static states list. Each entry is tagged " +icon" while the filter Bluetooth view is
 * visible. The tests assert on that sequence and on the status text. configure writes the scanner
 * address into the stored device settings before launch. socket gives the device's serial-port
 * socket, so a test can feed it input or close it.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.preference.InventoryPreferences;
import com.milerio.inventory.android.res.R;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.AdapterNotReadyException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.transport.BluetoothSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanner on the launcher, run through the device service with Robolectric's Bluetooth as host.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsListActivityTest {

    /**
     * getRemoteDevice needs a well-formed hardware address; no real device is behind it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final InventoryApplication app = (InventoryApplication) RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice scanner = adapter.getRemoteDevice(ADDRESS);
    /** Each state shown, with "+icon" while the state icon is shown */
    private static final List<String> states = new ArrayList<>();
    private ItemsListActivity activity;

    /** The launcher, telling each state it shows */
    public static class RecordingActivity extends ItemsListActivity {
        @Override
        public void stateChanged(DeviceState state) {
            // The super call comes first, so the visibility read next is the one this state just
            // set.
            super.stateChanged(state);
            // RecordingActivity is static and Robolectric builds it, so it reaches the test only
            // through the static states list. That list outlives each test instance and must be
            // cleared in setUp.
            states.add(state + (findViewById(R.id.fragment_itemslist_filter_bluetooth).getVisibility() == View.VISIBLE ? " +icon" : ""));
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new process: no device registered with the service yet
        setStatic("deviceId", -1);
        // Both fields are set by name through reflection; the values match FreshStart's reset.
        setStatic("serviceConnected", false);
        states.clear();
        StdIOLocalService service = Robolectric.setupService(StdIOLocalService.class);
        // Hands Robolectric the service's binder for this component, so the app's bind call
        // connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(null));
        shadowOf(adapter).setEnabled(true);
        // A bonded scanner with Bluetooth on is the default. Single tests then change the adapter
        // or socket from here.
        shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
    }

    @Test
    public void pairedScannerConnectsThenShowsWhatItSends() throws Exception {
        configure(ADDRESS);
        launch();
        await(() -> states.contains("STARTED"));
        // "STARTING +icon" must come before the first "STARTED". The exact match on "STARTED" also
        // shows the icon is hidden by then.
        int starting = states.indexOf("STARTING +icon");
        assertTrue(states.toString(), starting >= 0 && starting < states.indexOf("STARTED"));
        assertEquals("Scanner: STARTED", text(R.id.itemslist_device_state));
        assertEquals(View.GONE, status().getVisibility());

        // The test relies on socket() returning the same socket the service connected with, since
        // the shadow keeps one per device until reset.
        shadowOf(socket()).getInputStreamFeeder().write("4006381333931\r\n".getBytes());
        // The data view is expected to show the bytes as received, line ending included.
        await(() -> text(R.id.itemslist_data).equals("4006381333931\r\n"));
    }

    @Test
    public void missingAddressShowsNotConfiguredAndTapOpensTheSettings() throws Exception {
        launch(); // the app stored a Bluetooth scanner without an address at start
        await(() -> status().getVisibility() == View.VISIBLE);
        assertEquals("No scanner is set up. Tap here to open the settings.", text(R.id.fragment_bluetooth_status));

        status().performClick();
        // The tap is expected to start PreferencesActivity for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());

        // The user sets up the scanner and comes back: the scanner starts
        configure(ADDRESS);
        // Returning RESULT_OK after the address is stored is expected to start the scanner without
        // a relaunch.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        await(() -> states.contains("STARTED"));
    }

    @Test
    public void bluetoothOffShowsAdapterDisabledAndTapOpensBluetoothSettings() throws Exception {
        shadowOf(adapter).setEnabled(false);
        configure(ADDRESS);
        launch();
        await(() -> status().getVisibility() == View.VISIBLE);
        assertEquals("Bluetooth is off. Tap here to open the Bluetooth settings.", text(R.id.fragment_bluetooth_status));

        // Registered so the settings intent resolves to an activity in Robolectric's package
        // manager.
        ResolveInfo bluetoothSettings = new ResolveInfo();
        bluetoothSettings.activityInfo = new ActivityInfo();
        bluetoothSettings.activityInfo.packageName = "com.android.settings";
        bluetoothSettings.activityInfo.name = "com.android.settings.BluetoothSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), bluetoothSettings);
        status().performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void failedConnectionShowsNoConnectionAndTapRetries() throws Exception {
        // Closing the scanner's socket before launch makes the first connection attempt fail.
        socket().close();
        configure(ADDRESS);
        launch();
        // Waits for both the visible message and ERROR with the icon as the latest state, since
        // earlier states may also have passed.
        await(() -> status().getVisibility() == View.VISIBLE && states.get(states.size() - 1).equals("ERROR +icon"));
        // Only the start of the message is fixed here; the full text is the assertion's failure
        // message.
        assertTrue(text(R.id.fragment_bluetooth_status), text(R.id.fragment_bluetooth_status).startsWith("No connection to the scanner " + ADDRESS));

        ShadowBluetoothDevice.reset(); // a new socket
        status().performClick();
        // The latest state is checked, so an older entry in the list cannot satisfy the wait.
        await(() -> states.get(states.size() - 1).equals("STARTED"));
    }

    @Test
    public void messageAndTapFollowTheLastError() throws Exception {
        configure(ADDRESS);
        launch();
        await(() -> states.contains("STARTED"));
        // The tests below call the manager's callbacks directly through show, bypassing the
        // service.
        BluetoothManager manager = activity.getBluetoothManager();

        show(manager, new DeviceErrorException(new AdapterNotReadyException(AdapterState.BT_DEVICE_NOT_PAIRED)));
        assertEquals("The scanner " + ADDRESS + " is not paired. Tap here to open the Bluetooth settings.", text(R.id.fragment_bluetooth_status));
        // Too many connection attempts keep the error that caused them
        show(manager, new DeviceErrorException(DeviceErrorException.Error.MAX_CONNECTION_ATTEMPTS));
        assertEquals("The scanner " + ADDRESS + " is not paired. Tap here to open the Bluetooth settings.", text(R.id.fragment_bluetooth_status));

        // An error without a rule of its own: the generic message, and a tap does nothing
        show(manager, new DeviceErrorException(new InvalidHandleException()));
        assertEquals("Scanner " + ADDRESS + ": error 258 (Invalid handle.)", text(R.id.fragment_bluetooth_status));
        status().performClick();
        // A null result means the tap started no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // STARTED is expected to hide both the status message and the icon.
        manager.onStateChanged(0, DeviceState.STARTED);
        assertEquals(View.GONE, status().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_itemslist_filter_bluetooth).getVisibility());

        // With the scanner switched off in the settings, neither icon nor error is shown
        app.getPreferences().getPrefs().edit().putBoolean(InventoryPreferences.BLUETOOTH_DEVICE_ENABLED, false).commit();
        show(manager, new DeviceErrorException(new AdapterNotReadyException(AdapterState.BT_DEVICE_NOT_PAIRED)));
        assertEquals(View.GONE, status().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_itemslist_filter_bluetooth).getVisibility());
    }

    private static void show(BluetoothManager manager, DeviceErrorException error) {
        // The error is reported before the ERROR state, and the test reads the message only after
        // both calls.
        manager.onError(0, new DeviceError(error));
        manager.onStateChanged(0, DeviceState.ERROR);
    }

    private void configure(String address) throws Exception {
        DeviceSettingsCodec codec = new DeviceSettingsCodec(app);
        // The cast assumes the stored device uses Bluetooth settings, which
        // InventoryApplicationTest expects for a fresh start.
        DatasourceDevice device = codec.load();
        ((BluetoothSettings) device.getSettings()).setDeviceAddress(address);
        // Saved before launch or before the settings result, so the screen reads the new address
        // when it starts the scanner.
        codec.save(device);
    }

    private void launch() {
        // setup runs create, start and resume, so the screen has connected to the service when
        // this returns.
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    private BluetoothSocket socket() throws Exception {
        // Uses the same serial-port UUID as the app's connection, which is how the test reaches
        // that socket.
        return scanner.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothSettings.SERIAL_PORT_UUID));
    }

    private TextView status() {
        return activity.findViewById(R.id.fragment_bluetooth_status);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; at most 10 s */
    private void await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Runs one task at a time and checks the condition after each. A state that passes quickly
        // is still recorded before the test moves on.
        while (!condition.getAsBoolean()) {
            // The deadline is asserted inside the loop, and the failure message lists every state
            // shown so far.
            assertTrue("Timed out; states shown: " + states, System.currentTimeMillis() < end);
            // Sleeps only while the looper has nothing queued, to let background threads post more
            // work.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Reads the private static fields by name, so renaming either field in BluetoothManager
        // breaks setUp.
        Field field = BluetoothManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
