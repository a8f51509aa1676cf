/*
 * Keeps one Bluetooth client device, registered with a bound device service, in step with stored
 * settings and with whether Bluetooth is enabled, and passes its state changes and incoming data
 * to a single listener. The constructor only binds the service. onServiceConnected and resume then
 * run updateDeviceState, which loads settings, adds or updates the device and starts it, or stops
 * it when Bluetooth is off. When a running device's settings change, a queued command makes the
 * next stopped-state callback apply them and restart. The device id and connection flag are
 * static, so every instance shares them, and each service failure becomes an error report followed
 * by an ERROR state.
 */
package com.milerio.inventory.android.activity;

import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.logger.Logger2;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.BluetoothAvailability;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.android.service.DeviceService;
import com.milerio.stdio.android.service.DeviceServiceConnection;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.ServiceNotConnectedException;

import java.io.UnsupportedEncodingException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages the Bluetooth device through the StdIO service: configures, starts and stops it.
 */
public class BluetoothManager implements DeviceService.IServiceListener {
    // ------------------------------------------------------------------------
    // ----- CLASS PROPERTIES -------------------------------------------------
    // ------------------------------------------------------------------------

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO-BTMgr");

    /**
     * Id returned by the service, or -1 before any device was added; being static, a later
     * instance reuses the registered device, because applyDevice only calls addDevice while this
     * is -1.
     */
    private static int deviceId = -1;
    /**
     * Changed only by the two service connection callbacks; resume checks it so that no device
     * calls are made before the service is connected.
     */
    private static boolean serviceConnected = false;

    // ------------------------------------------------------------------------
    // ----- INSTANCE PROPERTIES ----------------------------------------------
    // ------------------------------------------------------------------------

    public interface BluetoothManagerListener {
        void stateChanged(DeviceState state);
        void dataReceived(String data);
    }

    private BluetoothAvailability availability;
    private DeviceSettingsCodec preferences;
    private DeviceServiceConnection service;

    private BluetoothManagerListener listener;
    private DeviceError lastError;

    /**
     * Work deferred until the device reports a stopped state: updateDeviceState adds at most one
     * entry and onStateChanged drains it.
     */
    private Queue<Command> commandQueue;
    enum Command {
        APPLY_SETTINGS_AND_START,
    }

    // ------------------------------------------------------------------------
    // ----- INSTANCE METHODS -------------------------------------------------
    // ------------------------------------------------------------------------

    public BluetoothManager(InventoryApplication application) {
        this.commandQueue = new LinkedBlockingQueue<Command>();
        this.availability = application.getSession();
        this.preferences = new DeviceSettingsCodec(application.getApplicationContext());
        this.service = new DeviceServiceConnection(this);
        this.listener = null;

        this.lastError = null;

        // No device work happens here; configuring and starting wait for onServiceConnected.
        this.service.bind(application.getApplicationContext());
    }

    public void setListener(BluetoothManagerListener value) {
        this.listener = value;
    }

    public boolean isEnabled() {
        return this.availability.isBluetoothEnabled();
    }

    public void unbind() {
        this.service.unbind();
    }

    /**
     * Re-registers this manager as the service listener, pushes current settings if connected,
     * then reports the device's current state to the listener; any failure while reading that
     * state is reported as UNKNOWN.
     */
    public void resume() {
        this.service.setListener(this);
        if (serviceConnected) {
            this.updateDeviceState(); // Update connection settings
        }

        if ((listener != null) && (deviceId != -1)) {
            try {
                DeviceState state = this.service.getDeviceState(deviceId);
                this.listener.stateChanged(state);
            } catch (Exception e) {
                this.listener.stateChanged(DeviceState.UNKNOWN);
            }
        }
    }

    public DeviceError getLastError() {
        return this.lastError;
    }

    /**
     * Null clears the error; a MAX_CONNECTION_ATTEMPTS error is dropped so the earlier cause stays
     * visible, e.g. a not-found error followed by max attempts still leaves the not-found error in
     * getLastError.
     */
    private void setLastError(DeviceError error) {
        if (error == null) {
            this.lastError = error; // Clear last error
        } else if (error.getErrorType() != DeviceErrorException.Error.MAX_CONNECTION_ATTEMPTS){
            this.lastError = error; // Keep the previous error on too many connection attempts
        }
    }

    /**
     * Reports the failure through the same callbacks the service uses, so lastError and the
     * listener's ERROR state are updated together.
     */
    private void handleNotConnected() {
        onError(deviceId, new DeviceError(new DeviceErrorException(new ServiceNotConnectedException())));
        onStateChanged(deviceId, DeviceState.ERROR);
    }

    private void handleApiError(ApiCallException exception) {
        onError(deviceId, new DeviceError(new DeviceErrorException(exception)));
        onStateChanged(deviceId, DeviceState.ERROR);
    }

    /**
     * If loading throws for any reason, a default BLUETOOTH_CLIENT device is saved and returned,
     * so later loads find stored settings.
     */
    private DatasourceDevice loadDevice() {
        try {
            return preferences.load();
        } catch (Exception e) {
            // Create a new device
            DatasourceDevice device = new DatasourceDevice(DatasourceType.BLUETOOTH_CLIENT);

            // ... and save it into the preferences
            preferences.save(device);

            // return a new device created from the current available preferences
            return device;
        }
    }

    /**
     * When the service call fails, the error is reported and oldDevice stays null, so the result
     * is whatever matches(null) returns.
     */
    private boolean matchesDevice(DatasourceDevice newDevice) {
        DatasourceDevice oldDevice = null;

        try {
            oldDevice = service.getDevice(deviceId);
        } catch (ServiceNotConnectedException e) {
            handleNotConnected();
        } catch (ApiCallException e) {
            handleApiError(e);
        }

        // Compare new device with the old device
        return newDevice.matches(oldDevice);
    }

    /**
     * Adds the device and records the returned id when none exists yet, otherwise replaces the
     * settings under the existing id; false means a failure was already reported, and callers then
     * skip starting.
     */
    private boolean applyDevice(DatasourceDevice device) {
        boolean applied = true;

        try {
            if (deviceId == -1) {
                deviceId = service.addDevice(device);
            } else {
                service.setDevice(deviceId, device);
            }
        } catch (ServiceNotConnectedException e) {
            applied = false;
            handleNotConnected();
        } catch (ApiCallException e) {
            applied = false;
            handleApiError(e);
        }

        return applied;
    }

    /**
     * Null means the call failed and the failure was already reported; updateDeviceState relies on
     * that.
     */
    private DeviceState getDeviceState() {
        DeviceState state = null;
        try {
            state = service.getDeviceState(deviceId);
        } catch (ServiceNotConnectedException e) {
            handleNotConnected();
        } catch (ApiCallException e) {
            handleApiError(e);
        }
        return state;
    }

    /**
     * Public so the fragment can retry; a device that is already running raises
     * DeviceNotStoppedException, which is ignored rather than reported.
     */
    public void startDevice() {
        try {
            service.startDevice(deviceId);
            logger.debug("start device");
        } catch (ServiceNotConnectedException e) {
            handleNotConnected();
        } catch (DeviceNotStoppedException e) {
            // Device already started
        } catch (ApiCallException e) {
            handleApiError(e);
        }
    }

    /**
     * A device that is already stopped raises DeviceNotStartedException, which is ignored.
     */
    private void stopDevice() {
        try {
            service.stopDevice(deviceId);
            logger.debug("stop device");
        } catch (ServiceNotConnectedException e) {
            handleNotConnected();
        } catch (DeviceNotStartedException e) {
            // Device already stopped
        } catch (ApiCallException e) {
            handleApiError(e);
        }
    }

    /**
     * Bluetooth on with no id: add, then start. Changed settings while running: queue a restart
     * and stop. Changed while stopped: apply and start. Unchanged: start, where an already running
     * device is ignored. Bluetooth off with a registered device: stop.
     */
    private void updateDeviceState() {
        if (this.availability.isBluetoothEnabled()) {
            DatasourceDevice newDevice = loadDevice();
            if (deviceId == -1) {
                if (applyDevice(newDevice)) {
                    startDevice();
                }
            } else if (!matchesDevice(newDevice)) {
                DeviceState state = getDeviceState();
                if (state == null) {
                    // The service call failed; the error has been reported
                } else if (!state.isStopped()) {
                    // The emptiness check stops repeated updates from queueing the restart twice;
                    // the command is queued before stopDevice so it is there when the stopped
                    // state arrives.
                    if (commandQueue.isEmpty()) {
                        commandQueue.add(Command.APPLY_SETTINGS_AND_START);
                    }
                    stopDevice();
                } else if (applyDevice(newDevice)) {
                    startDevice();
                }

            } else {
                startDevice();
            }
        } else if (deviceId != -1) {
            stopDevice();
        }
    }

    /**
     * Reads chunks until readData returns null, decoding each with the given charset and appending
     * it; on a failure the text collected so far is returned.
     */
    private String fetchData(int deviceId, String encoding) {
        StringBuilder data = new StringBuilder();
        try {
            byte[] rawData = service.readData(deviceId);
            while (rawData != null) {
                data.append(new String(rawData, encoding));
                rawData = service.readData(deviceId);
            }
        } catch (ServiceNotConnectedException e) {
            handleNotConnected();
        } catch (ApiCallException e) {
            handleApiError(e);
        } catch (UnsupportedEncodingException e) {
            logger.error("fetchData: ERR (" + e.getMessage() + ")");
        }

        return data.toString();
    }

    // ------------------------------------------------------------------------
    // ----- IServiceListener -------------------------------------------------
    // ------------------------------------------------------------------------

    @Override
    public void onServiceConnected() {
        logger.debug("onServiceConnected()");

        serviceConnected = true;

        updateDeviceState();
    }

    @Override
    public void onServiceDisconnected() {
        serviceConnected = false;

        logger.debug("onServiceDisconnected()");
    }

    @Override
    public void onError(int deviceId, DeviceError error) {
        logger.debug("onError(): " + error.getMessage());
        setLastError(error);
    }

    @Override
    public void onStateChanged(int deviceId, DeviceState deviceState) {
        logger.debug("onStateChanged(): " + deviceState);
        if (listener != null) {
            listener.stateChanged(deviceState);
        }

        // Only a stopped state runs queued commands, and each is removed before it runs, so a
        // failed apply is not retried.
        if (deviceState.isStopped()) {
            // Execute any command in the queue
            while (!commandQueue.isEmpty()) {
                Command cmd = commandQueue.remove();
                logger.debug("command queue: " + cmd);
                switch (cmd) {
                    case APPLY_SETTINGS_AND_START:
                        DatasourceDevice newDevice = loadDevice();
                        if (applyDevice(newDevice)) {
                            startDevice();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onConnectionAttempt(int deviceId, int attempt) {
        logger.debug("onConnectionAttempt(): " + attempt);
    }

    @Override
    public void onConnectionEstablished(int deviceId) {
        logger.debug("onConnectionEstablished()");
        // A successful connection clears the recorded error.
        setLastError(null);
    }

    @Override
    public void onConnectionFailed(int deviceId, DeviceError error) {
        logger.debug("onConnectionFailed(): " + error.getMessage());
        setLastError(error);
    }

    @Override
    public void onConnectionLost(int deviceId, DeviceError error) {
        logger.debug("onConnectionLost(): " + error.getMessage());
        setLastError(error);
    }

    @Override
    public void onClientConnected(int deviceId, String address) {
        logger.debug("onClientConnected(): " + address);
    }

    @Override
    public void onClientDisconnected(int deviceId, String address) {
        logger.debug("onClientDisconnected(): " + address);
    }

    @Override
    public void onDataReceived(int deviceId, int size) {
        logger.debug("onDataReceived(): " + size + " bytes");
        // All pending data is read inside this callback and decoded as LATIN1.
        String data = fetchData(deviceId, "LATIN1");
        if (listener != null) {
            listener.dataReceived(data);
        }
    }

    @Override
    public void onDataSent(int deviceId, int size) {
        logger.debug("onDataSent(): " + size + " bytes");
    }
}
