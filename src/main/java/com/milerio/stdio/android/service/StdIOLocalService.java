/*
 * Keeps the devices for in-process clients, which bind, get the service itself through
 * LocalBinder, and then call its methods directly. One StdIOCallback, created in onCreate, is
 * handed to every device, so device events go out as broadcasts that StdIOCallback.Receiver picks
 * up. Each device method checks the handle with isValidIndex, then calls the device and turns a
 * caught exception into the result.
 */
package com.milerio.stdio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.StdIOResultTO;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.Device;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.UnexpectedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the devices for clients bound in the same process. A handle is the device's index in the
 * list, and failures come back inside StdIOResultTO instead of being thrown.
 */
public class StdIOLocalService extends Service {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    /**
     * Optional int extra that onStartCommand returns as the restart mode, for example
     * Service.START_NOT_STICKY; START_STICKY is used when it is absent.
     */
    public static final String extraStartMode = UriUtils.qualifiedName(StdIOLocalService.class, "EXTRA_START_MODE");

    public class LocalBinder extends Binder {
        public StdIOLocalService getService() {
            return StdIOLocalService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final List<Device> devices = new ArrayList<Device>();
    private int deviceCount = 0;

    /**
     * Shared by all devices; disposeDevices disposes it, after which device events are no longer
     * broadcast.
     */
    private StdIOCallback callback = null;

    @Override
    public void onCreate() {
        callback = new StdIOCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("StdIOService.onStartCommand()");
        // A sticky service restarted by the system can get a null intent, which falls back to
        // START_STICKY.
        return (intent != null) ? intent.getIntExtra(extraStartMode, Service.START_STICKY) : Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("StdIOService.onBind()");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("StdIOService.onUnbind()");
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        logger.debug("StdIOService.onDestroy()");
        // The devices are disposed before the service itself is torn down.
        disposeDevices();

        super.onDestroy();
    }

    public void disposeDevices() {
        logger.debug("StdIOService.dispose()");
        for (Device device : devices) {
            if (device != null) {
                device.dispose();
            }
        }
        devices.clear();
        callback.dispose();
    }

    /**
     * Example: with two devices, 0 and 1 pass while -1 and 2 fail; a null entry also fails.
     */
    public boolean isValidIndex(int id) {
        return (id >= 0) && (id < devices.size()) && (devices.get(id) != null);
    }

    public StdIOResultTO createDevice(DatasourceDevice settings) {
        // The id is the list size before adding, so it equals the new index. Entries are replaced
        // but never removed, so ids stay stable until disposeDevices.
        int id = devices.size();

        Device device = new Device(id, settings, callback);

        if (devices.add(device)) {
            deviceCount++;
            return new StdIOResultTO(id);
        }
        return new StdIOResultTO(new UnexpectedException());
    }

    public StdIOResultTO replaceDevice(int id, DatasourceDevice settings) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        // Only a stopped device can be replaced. The new device reuses the same id, and the old one
        // is disposed before it leaves the list.
        if (!devices.get(id).getState().isStopped()) {
            return new StdIOResultTO(new DeviceNotStoppedException());
        }

        Device oldDevice = devices.get(id);
        // The replacement is built before the old device is disposed, so an exception from the
        // constructor leaves the old device in place.
        Device newDevice = new Device(id, settings, callback);

        oldDevice.dispose();
        devices.set(id, newDevice);
        return new StdIOResultTO();
    }

    public StdIOResultTO getDeviceSettings(int id) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        return new StdIOResultTO(devices.get(id).getSettings());
    }

    public StdIOResultTO queryState(int id) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        return new StdIOResultTO(devices.get(id).getState());
    }

    public StdIOResultTO startDevice(int id) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        // Only these two checked exceptions are turned into results; any unchecked exception
        // thrown by start reaches the caller.
        try {
            devices.get(id).start();
        } catch (DeviceNotConfiguredException e) {
            return new StdIOResultTO(e);
        } catch (DeviceNotStoppedException e) {
            return new StdIOResultTO(e);
        }
        return new StdIOResultTO();
    }

    public StdIOResultTO stopDevice(int id) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        try {
            // Catching ApiCallException also covers any of its subclasses that stop throws.
            devices.get(id).stop();
        } catch (ApiCallException e) {
            return new StdIOResultTO(e);
        }
        return new StdIOResultTO();
    }

    public StdIOResultTO readData(int id, boolean wait) {
        if (!isValidIndex(id)) {
            return new StdIOResultTO(new InvalidHandleException());
        }
        byte[] data;
        try {
            // The wait flag is passed straight to Device.read; on success, the result carries the
            // returned bytes.
            data = devices.get(id).read(wait);
        } catch (ApiCallException e) {
            return new StdIOResultTO(e);
        }
        return new StdIOResultTO(data);
    }

}
