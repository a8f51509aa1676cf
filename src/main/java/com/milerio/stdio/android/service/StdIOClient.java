/*
 * Binds to StdIOLocalService and turns each device request into a direct call on it, mapping the
 * error code in the returned StdIOResultTO to a checked exception. The state field gates every
 * device call. bind() moves it to CONNECTING; the connection callback stores the service reference
 * and sets CONNECTED; unbind() or a lost connection puts it back to DISCONNECTED and clears the
 * reference. Until CONNECTED, each device call throws ServiceNotConnectedException. Device events
 * do not pass through these calls: they arrive through the callback receiver, which
 * registerCallback and unregisterCallbacks attach and detach.
 */
package com.milerio.stdio.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.StdIOResultTO;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.ApiCallException.Error;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.ServiceNotConnectedException;
import com.milerio.stdio.exception.UnexpectedException;

import java.util.Objects;

/**
 * Client that binds to {@link StdIOLocalService} and forwards device requests to it.
 */
public class StdIOClient implements StdIOClientApi {
    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    private static boolean initialized = false;

    private final Context context;
    /**
     * Null until onServiceConnected runs, and cleared again on unbind or disconnect; device
     * methods dereference it only after checking that state is CONNECTED.
     */
    private StdIOLocalService service;
    /**
     * True from a successful bindService until unbind(). onServiceDisconnected leaves it true, so
     * after a lost connection bind() does nothing and unbind() still releases the binding.
     */
    private boolean bound;
    private final ConnectionListener listener;
    /**
     * Moves DISCONNECTED -> CONNECTING in bind(), CONNECTING -> CONNECTED in the connection
     * callback, and back to DISCONNECTED in unbind() or onServiceDisconnected.
     */
    private ServiceState state;

    private final StdIOCallback.Receiver callbackReceiver;

    /**
     * Constructor.
     *
     * @param context  context
     * @param listener service connection listener
     */
    public StdIOClient(final Context context, final ConnectionListener listener) {

        this.context = context;

        this.service = null;
        this.listener = listener;
        this.state = ServiceState.DISCONNECTED;
        this.bound = false;

        // Built on the same context as the binding; it is independent of the connection state, so
        // listeners can be registered before bind().
        this.callbackReceiver = new StdIOCallback.Receiver(context);
    }

    public boolean bind() {
        logger.debug("StdIOClient.bind()");
        // A second bind() while bound returns true without calling bindService again.
        if (bound == false) {
            final Intent serviceIntent = new Intent(this.context, StdIOLocalService.class);
            // bindService only starts the binding, and the service reference arrives later in
            // onServiceConnected. For example, right after bind() returns true, getDeviceState
            // still throws ServiceNotConnectedException until listener.onConnected() fires.
            this.bound = context.bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
            if (this.bound) {
                this.state = ServiceState.CONNECTING;
                logger.debug("StdIOClient.CONNECTING");
            } else {
                logger.error("Cannot bind to service %s!", StdIOLocalService.class.getSimpleName());
            }
        }
        return this.bound;
    }

    public void unbind() {
        logger.debug("StdIOClient.unbind()");
        if (this.bound) {
            // Unbinding does not go through onServiceDisconnected, so the fields are reset here
            // and the listener's onDisconnected is not called.
            this.context.unbindService(this.connection);
            this.bound = false;
            this.state = ServiceState.DISCONNECTED;
            this.service = null;
            logger.debug("StdIOClient.DISCONNECTED");
        }
    }

    /**
     * Registers the listener that receives the callbacks from the service.
     *
     * @param listener data listener
     */
    public void registerCallback(final DataListener listener) {
        this.callbackReceiver.register(listener);
    }

    /**
     * The counterpart to {@link #registerCallback(DataListener)}.
     */
    public void unregisterCallbacks() {
        this.callbackReceiver.unregister();
    }

    /**
     * Only INVALID_HANDLE is mapped to an exception; any other status returns the result's
     * device state.
     */
    public DeviceState getDeviceState(final int handle) throws InvalidHandleException, ServiceNotConnectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        // Error codes other than INVALID_HANDLE are not checked, and the device state carried by
        // the result is returned as is.
        final StdIOResultTO result = this.service.queryState(handle);
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        return result.getDeviceState();
    }

    public int createDevice(final DatasourceDevice settings) throws ServiceNotConnectedException, UnexpectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        // Runs after the connection check, so a null settings on a disconnected client raises
        // ServiceNotConnectedException, not NullPointerException.
        Objects.requireNonNull(settings, "No device settings!");
        // The service receives a new DatasourceDevice built from settings, not the caller's object.
        final StdIOResultTO result = this.service.createDevice(new DatasourceDevice(settings));
        // UNEXPECTED is the only error checked; otherwise the int in the result is returned as the
        // new device's handle, which the other methods take.
        if (result.getError() == Error.UNEXPECTED) {
            throw new UnexpectedException();
        }
        return result.getInt();
    }

    public void configureDevice(final int handle, final DatasourceDevice settings) throws DeviceNotStoppedException, InvalidHandleException,
            ServiceNotConnectedException, UnexpectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        Objects.requireNonNull(settings, "No device settings!");
        final StdIOResultTO result = this.service.replaceDevice(handle, new DatasourceDevice(settings));
        // The checks run in order INVALID_HANDLE, DEVICE_NOT_STOPPED, UNEXPECTED; any other error
        // code returns normally.
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        if (result.getError() == Error.DEVICE_NOT_STOPPED) {
            throw new DeviceNotStoppedException();
        }
        if (result.getError() == Error.UNEXPECTED) {
            throw new UnexpectedException();
        }
    }

    public DatasourceDevice getDeviceSettings(final int handle) throws InvalidHandleException, ServiceNotConnectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        final StdIOResultTO result = this.service.getDeviceSettings(handle);
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        return result.getDeviceSettings();
    }

    public void startDevice(final int handle) throws DeviceNotConfiguredException, DeviceNotStoppedException, InvalidHandleException,
            ServiceNotConnectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        final StdIOResultTO result = this.service.startDevice(handle);
        // Only these three error codes become exceptions; with any other code the method returns
        // normally.
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        if (result.getError() == Error.DEVICE_NOT_CONFIGURED) {
            throw new DeviceNotConfiguredException();
        }
        if (result.getError() == Error.DEVICE_NOT_STOPPED) {
            throw new DeviceNotStoppedException();
        }
    }

    public void stopDevice(final int handle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        final StdIOResultTO result = this.service.stopDevice(handle);
        // INVALID_HANDLE is checked before DEVICE_NOT_STARTED, and other codes return normally.
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        if (result.getError() == Error.DEVICE_NOT_STARTED) {
            throw new DeviceNotStartedException();
        }
    }

    public byte[] readDevice(final int handle) throws DeviceNotStartedException, InvalidHandleException, ServiceNotConnectedException {
        if (this.state != ServiceState.CONNECTED) {
            throw new ServiceNotConnectedException();
        }
        // Does not wait: returns what the device has buffered, or null when nothing is, so a caller
        // on the UI thread can read until null.
        final StdIOResultTO result = this.service.readData(handle, false);
        if (result.getError() == Error.INVALID_HANDLE) {
            throw new InvalidHandleException();
        }
        if (result.getError() == Error.DEVICE_NOT_STARTED) {
            throw new DeviceNotStartedException();
        }
        return result.getBytes();
    }

    // -----------------------------------------------------------------------------
    // Service connection
    // -----------------------------------------------------------------------------

    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            // The cast requires the binder to be StdIOLocalService's LocalBinder, which returns
            // the service object through getService().
            StdIOLocalService.LocalBinder binder = (StdIOLocalService.LocalBinder) service;
            StdIOClient.this.service = binder.getService();
            // Set before onConnected() is called, so the listener may issue device calls at once.
            StdIOClient.this.state = ServiceState.CONNECTED;
            logger.debug("StdIOClient.CONNECTED");
            // Tell listener to proceed
            if (StdIOClient.this.listener != null) {
                StdIOClient.this.listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only state and service are reset; bound stays true.
            StdIOClient.this.state = ServiceState.DISCONNECTED;
            StdIOClient.this.service = null;
            logger.debug("StdIOClient.DISCONNECTED");
            if (StdIOClient.this.listener != null) {
                StdIOClient.this.listener.onDisconnected();
            }
        }
    };

}
