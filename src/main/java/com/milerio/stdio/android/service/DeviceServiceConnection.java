/*
 * Connects the app to the device service through a StdIOClient. bind creates the client on first
 * use and registers the listener. unbind unregisters the callbacks and drops the client, so the
 * next bind builds a new one. Device calls pass through requireClient, which throws
 * ServiceNotConnectedException only when no client exists, that is before bind or after unbind.
 * Binding events from the client go to the current listener when it is not null.
 */
package com.milerio.stdio.android.service;

import android.content.Context;

import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.ServiceNotConnectedException;

/**
 * The app's connection to the device service: a {@link StdIOClient} made on bind, whose binding
 * and device events go to one {@link DeviceService.IServiceListener}.
 */
public class DeviceServiceConnection implements StdIOClientApi.ConnectionListener {

    private DeviceService.IServiceListener listener;
    private StdIOClient client;

    public DeviceServiceConnection(DeviceService.IServiceListener listener) {
        this.listener = listener;
    }

    /**
     * A repeated bind reuses the client, so the listener is registered only once, while
     * client.bind is called each time.
     */
    public boolean bind(Context context) {
        if (client == null) {
            client = new StdIOClient(context, this);
            client.registerCallback(listener);
        }
        return client.bind();
    }

    public void unbind() {
        if (client != null) {
            client.unregisterCallbacks();
            client.unbind();
            // Dropping the client makes later device calls throw at once and lets the next bind
            // start fresh.
            client = null;
        }
    }

    /**
     * Device events go to the new listener from now on.
     */
    public void setListener(DeviceService.IServiceListener listener) {
        // The listener is kept even without a client, so the next bind registers it; with a
        // client, the old callbacks are unregistered before the new one is added.
        this.listener = listener;
        if (client != null) {
            client.unregisterCallbacks();
            client.registerCallback(listener);
        }
    }

    public int addDevice(DatasourceDevice device) throws ServiceNotConnectedException, ApiCallException {
        return requireClient().createDevice(device);
    }

    public void setDevice(int deviceId, DatasourceDevice device) throws ServiceNotConnectedException, ApiCallException {
        requireClient().configureDevice(deviceId, device);
    }

    public DatasourceDevice getDevice(int deviceId) throws ServiceNotConnectedException, ApiCallException {
        return requireClient().getDeviceSettings(deviceId);
    }

    public DeviceState getDeviceState(int deviceId) throws ServiceNotConnectedException, ApiCallException {
        return requireClient().getDeviceState(deviceId);
    }

    public void startDevice(int deviceId) throws ServiceNotConnectedException, ApiCallException {
        requireClient().startDevice(deviceId);
    }

    public void stopDevice(int deviceId) throws ServiceNotConnectedException, ApiCallException {
        requireClient().stopDevice(deviceId);
    }

    /**
     * Returns the data the device has received since the last read, or null when there is none.
     */
    public byte[] readData(int deviceId) throws ServiceNotConnectedException, ApiCallException {
        return requireClient().readDevice(deviceId);
    }

    private StdIOClient requireClient() throws ServiceNotConnectedException {
        // This only checks that bind created a client, not that the service has connected.
        if (client == null) {
            throw new ServiceNotConnectedException();
        }
        return client;
    }

    // -------------------------------------------------------------------------
    // Interface ConnectionListener
    // -------------------------------------------------------------------------

    @Override
    public void onConnected() {
        // A null listener is allowed, for example through setListener(null), and binding events
        // are then dropped.
        if (listener != null) {
            listener.onServiceConnected();
        }
    }

    @Override
    public void onDisconnected() {
        if (listener != null) {
            listener.onServiceDisconnected();
        }
    }

}
