package com.milerio.stdio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.DeviceHandleRegistry;
import com.milerio.stdio.device.Device;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.stdio.exception.DeviceException;
import com.milerio.stdio.exception.DeviceStartException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.InvalidStateException;
import com.milerio.stdio.exception.UnexpectedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the devices for clients bound in the same process. A handle is the device's index in the
 * list, and failures come back inside DeviceHandleRegistry instead of being thrown.
 */
public class StdIOLocalService extends Service {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    public static final String extraStartMode = UriUtils.qualifiedName(StdIOLocalService.class, "EXTRA_START_MODE");

    public class LocalBinder extends Binder {
        public StdIOLocalService getService() {
            return StdIOLocalService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private final List<Device> services = new ArrayList<Device>();
    private int serviceCount = 0;

    private StdIOCallback callback = null;

    @Override
    public void onCreate() {
        callback = new StdIOCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("StdIOService.onStartCommand()");
        // A null intent means the system restarted the service, so it falls back to START_STICKY.
        // Otherwise the caller picks the mode through the extra.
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
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        logger.debug("StdIOService.onDestroy()");
        disposeServices();

        super.onDestroy();
    }

    public void disposeServices() {
        logger.debug("StdIOService.dispose()");
        // Null entries are skipped. After clear, every old id becomes invalid and the callback
        // stops sending events.
        for (Device device : services) {
            if (device != null) {
                device.dispose();
            }
        }
        services.clear();
        callback.dispose();
    }

    public boolean isValidIndex(int id) {
        return (id >= 0) && (id < services.size()) && (services.get(id) != null);
    }

    public DeviceHandleRegistry createService(DeviceSettings settings) {
        // The id is the list size before adding, so it equals the new index. Entries are replaced
        // but never removed, so ids stay stable until disposeServices.
        int id = services.size();

        Device device = new Device(id, settings, callback);

        if (services.add(device)) {
            serviceCount++;
            return new DeviceHandleRegistry(id);
        }
        return new DeviceHandleRegistry(new UnexpectedException());
    }

    public DeviceHandleRegistry replaceService(int id, DeviceSettings settings) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        // Only a closed device can be replaced. The new device reuses the same id, and the old one
        // is disposed before it leaves the list.
        if (!services.get(id).getState().isClosed()) {
            return new DeviceHandleRegistry(new InvalidStateException());
        }

        Device oldDevice = services.get(id);
        Device newDevice = new Device(id, settings, callback);

        oldDevice.dispose();
        services.set(id, newDevice);
        return new DeviceHandleRegistry();
    }

    public DeviceHandleRegistry getServiceInfo(int id) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        return new DeviceHandleRegistry(services.get(id).getSettings());
    }

    public DeviceHandleRegistry queryState(int id) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        return new DeviceHandleRegistry(services.get(id).getState());
    }

    public DeviceHandleRegistry connectService(int id) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        // Only start failures and wrong-state errors are returned as results. Any other exception
        // reaches the caller.
        try {
            services.get(id).start();
        } catch (DeviceStartException e) {
            return new DeviceHandleRegistry(e);
        } catch (InvalidStateException e) {
            return new DeviceHandleRegistry(e);
        }
        return new DeviceHandleRegistry();
    }

    public DeviceHandleRegistry disconnectService(int id) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        try {
            services.get(id).stop();
        } catch (DeviceException e) {
            return new DeviceHandleRegistry(e);
        }
        return new DeviceHandleRegistry();
    }

    public DeviceHandleRegistry readData(int id, boolean wait) {
        if (!isValidIndex(id)) {
            return new DeviceHandleRegistry(new InvalidHandleException());
        }
        byte[] data;
        try {
            data = services.get(id).read(wait);
        } catch (DeviceException e) {
            return new DeviceHandleRegistry(e);
        }
        return new DeviceHandleRegistry(data);
    }

}
