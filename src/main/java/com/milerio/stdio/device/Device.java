package com.milerio.stdio.device;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.BasicThread;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.service.StdIOCallback;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.AdapterNotReadyException;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.transport.BluetoothSettings;
import com.milerio.stdio.transport.BluetoothTransport;
import com.milerio.stdio.transport.NetworkSettings;
import com.milerio.stdio.transport.ObservableTransport;
import com.milerio.stdio.transport.Transport;
import com.milerio.stdio.transport.WebSocketClientConfig;
import com.milerio.stdio.transport.WebSocketClientTransport;
import com.milerio.stdio.transport.WebSocketServerConfig;
import com.milerio.stdio.transport.WebSocketServerTransport;
import com.milerio.stdio.util.Strings;

import java.util.Arrays;

/**
 * A device run by the service: a worker thread connects the transport of the device's type,
 * reads from it into the read buffer and reports every event through the callback. A client
 * reconnects after a failed attempt or a lost connection, up to MAX_CONNECTION_ATTEMPTS attempts
 * in a row; a server keeps listening after its client has gone.
 */
public class Device implements ObservableTransport.Listener {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    /** Connect timeout handed to the transport, in ms */
    private static final int CONNECT_TIMEOUT = 10000;
    /** Attempts in a row before the device gives up */
    private static final int MAX_CONNECTION_ATTEMPTS = 3;
    /** Wait between two connection attempts, in ms */
    private static final int RECONNECT_DELAY = 1000;
    /** Size of one read from the transport */
    private static final int CHUNK_SIZE = 1024;

    private final int id;
    private final DatasourceDevice settings;
    private final StdIOCallback callback;

    private volatile DeviceState state;
    private volatile boolean stopping;
    private Transport transport;
    private Worker worker;

    /** Read buffer; guarded by itself through lock */
    private final Object lock = new Object();
    private byte[] buffer;
    private int count;

    public Device(int id, DatasourceDevice settings, StdIOCallback callback) {
        this.id = id;
        this.settings = settings;
        this.callback = callback;
        this.state = DeviceState.STOPPED;
        // At least one chunk must fit, so OVERWRITE and BLOCK can always store a read.
        this.buffer = new byte[Math.max(settings.getBufferSize(), CHUNK_SIZE)];
        this.count = 0;
    }

    public DeviceState getState() {
        return state;
    }

    public DatasourceDevice getSettings() {
        return settings;
    }

    /**
     * Starts the worker. The device must be stopped, and its type must have a transport whose
     * settings are complete (a network device needs a port).
     */
    public synchronized void start() throws DeviceNotConfiguredException, DeviceNotStoppedException {
        if (state.isStarted()) {
            throw new DeviceNotStoppedException();
        }
        transport = createTransport();
        if (transport == null) {
            throw new DeviceNotConfiguredException();
        }
        synchronized (lock) {
            count = 0;
        }
        stopping = false;
        setState(DeviceState.STARTING);
        worker = new Worker();
        worker.start();
    }

    /**
     * Asks the worker to stop and returns at once; the state becomes STOPPED when it has ended.
     */
    public synchronized void stop() throws ApiCallException {
        if (!state.isStarted() || stopping) {
            throw new DeviceNotStartedException();
        }
        stopping = true;
        setState(DeviceState.STOPPING);
        // Closing ends a blocking read; the interrupt ends a wait for a message or a reconnect.
        closeTransport();
        worker.interrupt();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Returns the buffered data and empties the buffer, or null when it is empty. With wait, an
     * empty buffer is waited on while the device runs.
     *
     * @throws DeviceNotStartedException when the device is not running and nothing is buffered
     */
    public byte[] read(boolean wait) throws ApiCallException {
        synchronized (lock) {
            if (count == 0 && !state.isStarted()) {
                throw new DeviceNotStartedException();
            }
            try {
                while (wait && count == 0 && state.isStarted() && !stopping) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (count == 0) {
                return null;
            }
            byte[] data = Arrays.copyOf(buffer, count);
            count = 0;
            lock.notifyAll();
            return data;
        }
    }

    /**
     * Stops a running device; no error is reported.
     */
    public void dispose() {
        try {
            if (state.isStarted() && !stopping) {
                stop();
            }
        } catch (ApiCallException e) {
            logger.debug("Device.dispose(): %s", e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    private Transport createTransport() {
        if (settings.getSettings() instanceof NetworkSettings && ((NetworkSettings) settings.getSettings()).getPort() == 0) {
            return null;
        }
        switch (settings.getType()) {
            case BLUETOOTH_CLIENT:
                if (Strings.isBlank(((BluetoothSettings) settings.getSettings()).getDeviceAddress())) {
                    return null;
                }
                return new BluetoothTransport((BluetoothSettings) settings.getSettings());
            case WEBSOCKET_CLIENT:
                return new WebSocketClientTransport((WebSocketClientConfig) settings.getSettings(), this);
            case WEBSOCKET_SERVER:
                return new WebSocketServerTransport((WebSocketServerConfig) settings.getSettings(), this);
            default:
                return null;
        }
    }

    private void setState(DeviceState newState) {
        if (state != newState) {
            state = newState;
            callback.onStateChanged(id, newState);
        }
    }

    private synchronized void closeTransport() {
        try {
            transport.close();
        } catch (DatasourceException e) {
            callback.onError(id, new DeviceError(new DeviceErrorException(e, DeviceErrorException.ThrownIn.DS_CLOSE)));
        }
    }

    /**
     * Stores the bytes read as the buffer policy says when they do not fit.
     */
    private void append(byte[] data, int size) throws InterruptedException {
        synchronized (lock) {
            int free = buffer.length - count;
            if (size > free) {
                switch (settings.getBufferPolicy()) {
                    case GROW:
                        buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, count + size));
                        break;
                    case BLOCK:
                        while (buffer.length - count < size && !stopping) {
                            lock.wait();
                        }
                        if (stopping) {
                            return;
                        }
                        break;
                    case DISCARD:
                        size = free;
                        break;
                    case OVERWRITE:
                        int dropped = size - free;
                        System.arraycopy(buffer, dropped, buffer, 0, count - dropped);
                        count -= dropped;
                        break;
                }
            }
            System.arraycopy(data, 0, buffer, count, size);
            count += size;
            lock.notifyAll();
        }
    }

    // -------------------------------------------------------------------------
    // Worker
    // -------------------------------------------------------------------------

    private class Worker extends BasicThread {

        private final byte[] chunk = new byte[CHUNK_SIZE];
        private final DatasourceType type = settings.getType();
        private boolean connected = false;
        private int attempts = 0;
        private boolean failed = false;

        Worker() {
            super(0);
        }

        @Override
        protected void setUp() {
        }

        @Override
        protected ThreadState doStep() {
            try {
                return connected ? receive() : connect();
            } catch (InterruptedException e) {
                return ThreadState.TERMINATED;
            }
        }

        private ThreadState connect() throws InterruptedException {
            attempts++;
            callback.onConnectionAttempt(id, attempts);
            DeviceErrorException error;
            try {
                AdapterState status = transport.getStatus();
                if (status != AdapterState.READY) {
                    throw new AdapterNotReadyException(status);
                }
                transport.open(CONNECT_TIMEOUT);
                if (stopping) {
                    return ThreadState.DONE;
                }
                connected = true;
                attempts = 0;
                callback.onConnectionEstablished(id);
                setState(DeviceState.STARTED);
                return ThreadState.CONTINUE;
            } catch (AdapterNotReadyException e) {
                error = new DeviceErrorException(e);
            } catch (DatasourceException e) {
                error = new DeviceErrorException(e, DeviceErrorException.ThrownIn.DS_OPEN);
            }
            if (stopping) {
                return ThreadState.DONE;
            }
            callback.onConnectionFailed(id, new DeviceError(error));
            return retry();
        }

        private ThreadState receive() throws InterruptedException {
            try {
                int size = transport.read(chunk);
                if (stopping) {
                    return ThreadState.DONE;
                }
                if (size > 0) {
                    append(chunk, size);
                    callback.onDataReceived(id, size);
                    return ThreadState.CONTINUE;
                }
                if (size == 0 || type.isServer()) {
                    // A server keeps listening for the next client.
                    return ThreadState.CONTINUE;
                }
                throw new DatasourceException(DatasourceException.Error.CONN_CLOSED);
            } catch (DatasourceException e) {
                if (stopping) {
                    return ThreadState.DONE;
                }
                callback.onConnectionLost(id, new DeviceError(new DeviceErrorException(e, DeviceErrorException.ThrownIn.DS_READ)));
                closeTransport();
                transport.reset();
                connected = false;
                return retry();
            }
        }

        /**
         * Waits before the next attempt, or gives up when the type cannot reconnect or the
         * attempts are used up.
         */
        private ThreadState retry() throws InterruptedException {
            if (!type.isReconnectAvailable() || attempts >= MAX_CONNECTION_ATTEMPTS) {
                callback.onError(id, new DeviceError(new DeviceErrorException(DeviceErrorException.Error.MAX_CONNECTION_ATTEMPTS)));
                failed = true;
                return ThreadState.DONE;
            }
            setState(DeviceState.RECONNECTING);
            Thread.sleep(RECONNECT_DELAY);
            return ThreadState.CONTINUE;
        }

        @Override
        protected void finish(ThreadState threadState) {
            closeTransport();
            synchronized (lock) {
                lock.notifyAll();
            }
            setState(failed ? DeviceState.ERROR : DeviceState.STOPPED);
        }
    }

    // -------------------------------------------------------------------------
    // Interface ObservableTransport.Listener
    // -------------------------------------------------------------------------

    @Override
    public void onConnected(Object source) {
        callback.onClientConnected(id, String.valueOf(source));
    }

    @Override
    public void onDisconnected(Object source) {
        callback.onClientDisconnected(id, String.valueOf(source));
    }

    @Override
    public void onError(DatasourceException exception) {
        callback.onError(id, new DeviceError(new DeviceErrorException(exception, DeviceErrorException.ThrownIn.DS_INTERNAL)));
    }

}
