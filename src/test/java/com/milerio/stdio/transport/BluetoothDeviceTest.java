/*
 * Runs a BLUETOOTH_CLIENT device through StdIOLocalService, bound via DeviceServiceConnection, on
 * Robolectric's shadow Bluetooth adapter. The adapter starts enabled with one bonded remote device
 * at ADDRESS. The test starts a device for an unbonded address, then starts it again with the
 * adapter disabled, and each time checks the adapter state in the onConnectionFailed error. The
 * device is stopped between the two starts. Listener calls are recorded into events by a dynamic
 * proxy and polled by await.
 */
package com.milerio.stdio.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;

import com.milerio.stdio.StdioInit;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.service.DeviceService;
import com.milerio.stdio.android.service.DeviceServiceConnection;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Bluetooth-client device run by the device service, with Robolectric's Bluetooth as the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceTest {

    /**
     * This is the only address marked as bonded; the test uses a different address to get the
     * not-paired case.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Listener calls as method name followed by the arguments */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Each listener call is stored as its name followed by its arguments, in a copy-on-write list
     * that await can scan while other threads add to it.
     */
    private final DeviceService.IServiceListener listener = (DeviceService.IServiceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DeviceService.IServiceListener.class}, (proxy, method, args) -> {
                Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                event[0] = method.getName();
                if (args != null)
                    System.arraycopy(args, 0, event, 1, args.length);
                events.add(event);
                return null;
            });

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private StdIOLocalService service;
    private DeviceServiceConnection connection;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Platform initialisation happens before the service is created.
        StdioInit.init(new AndroidPlatform(app));
        shadowOf(adapter).setEnabled(true);
        // Bonds the remote device at ADDRESS on the shadow adapter.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);

        service = Robolectric.setupService(StdIOLocalService.class);
        // Makes bindService return this service's binder for the StdIOLocalService component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(null));
        connection = new DeviceServiceConnection(listener);
        assertTrue(connection.bind(app));
        await("onServiceConnected", null);
    }

    @After
    public void tearDown() {
        connection.unbind();
        service.disposeDevices();
    }

    /**
     * Builds a Bluetooth client device for the given address and returns the handle the service
     * assigns.
     */
    private int addDevice(String address) throws Exception {
        DatasourceDevice device = new DatasourceDevice(DatasourceType.BLUETOOTH_CLIENT);
        ((BluetoothSettings) device.getSettings()).setDeviceAddress(address);
        return connection.addDevice(device);
    }

    @Test
    public void unpairedScannerOrBluetoothOffFailsWithThatAdapterState() throws Exception {
        // This address was never bonded.
        int id = addDevice("66:77:88:99:AA:BB");
        connection.startDevice(id);
        // The second argument of onConnectionFailed is the DeviceError, and its adapter state must
        // be BT_DEVICE_NOT_PAIRED.
        assertEquals(AdapterState.BT_DEVICE_NOT_PAIRED, ((DeviceError) await("onConnectionFailed", null)[2]).getAdapterError());
        // The device is stopped and the test waits for STOPPED, so the next start begins from a
        // stopped device.
        connection.stopDevice(id);
        await("onStateChanged", DeviceState.STOPPED);

        // Clearing stops the not-paired failure from matching the next await.
        events.clear();
        // The same device is started again with the adapter turned off.
        shadowOf(adapter).setEnabled(false);
        connection.startDevice(id);
        assertEquals(AdapterState.DISABLED, ((DeviceError) await("onConnectionFailed", null)[2]).getAdapterError());
        connection.stopDevice(id);
        await("onStateChanged", DeviceState.STOPPED);
    }

    /**
     * Waits for a listener call with that name and, when given, that last argument.
     */
    private Object[] await(String name, Object arg) throws InterruptedException {
        // Unlike a match on an error type, arg is compared only with the last argument, and a null
        // arg matches any call with that name. The wait lasts up to 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs callbacks posted to it, so listener calls made there
            // reach events.
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(name) && (arg == null || arg.equals(event[event.length - 1])))
                    return event;
            }
            // Sleeps 10 ms between scans of the recorded events.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " " + arg);
    }
}
