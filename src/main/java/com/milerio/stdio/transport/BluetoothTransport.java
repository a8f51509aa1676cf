/*
 * Bluetooth client transport. It obtains a socket for the configured device address and service
 * UUID from the environment's device finder, connects it in open(), and then reads and writes
 * through the socket's streams. socket, input and output are set together on a successful open and
 * cleared together on a failed open or on close, so a non-null socket marks an open connection.
 * getStatus narrows the finder's adapter state by whether that device can be found and is paired.
 */
package com.milerio.stdio.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.stdio.StdIOEnvironment;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.NotConnectedException;
import com.milerio.stdio.platform.BluetoothDeviceFinder;

public class BluetoothTransport extends Transport {

    public static final DatasourceType TYPE = DatasourceType.BLUETOOTH_CLIENT;

    private BluetoothSettings settings;

    /**
     * Fetched once from the StdIOEnvironment singleton in the constructor, so the environment's
     * services must exist before a transport is built.
     */
    private BluetoothDeviceFinder deviceFinder;

    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public BluetoothTransport(BluetoothSettings settings) {
        this.settings = settings;

        deviceFinder = StdIOEnvironment.getInstance().getServices().getBluetoothDeviceFinder();

        socket = null;
        input = null;
        output = null;
    }

    //-------------------------------------------------------------------------
    // Implementor's methods
    //-------------------------------------------------------------------------

    @Override
    public DatasourceType getType() {
        return TYPE;
    }


    @Override
    public AdapterState getStatus() {
        // The device is looked up only when the adapter reports READY; any other adapter state is
        // returned unchanged. From READY, a null socket or a TBluetoothException gives
        // BT_DEVICE_NOT_FOUND, and an unpaired device gives BT_DEVICE_NOT_PAIRED.
        AdapterState status = deviceFinder.getStatus();

        if (status == AdapterState.READY) {
            try {
                if (getSocket() == null) {
                    status = AdapterState.BT_DEVICE_NOT_FOUND;
                } else if (getSocket().isPaired() == false) {
                    status = AdapterState.BT_DEVICE_NOT_PAIRED;
                }
            } catch (TBluetoothException e) {
                status = AdapterState.BT_DEVICE_NOT_FOUND;
            }
        }

        return status;
    }

    @Override
    public void open(int connectTimeout) throws DatasourceException {
        // A non-null socket means the transport is already open, so a repeated open() returns
        // without reconnecting.
        if (socket != null) {
            return;
        }

        try {
            socket = getSocket();
            socket.connect();

            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (Exception e) {
            // Any failure in lookup, connect or stream retrieval clears all three fields, so the
            // next open() starts a fresh lookup. A null socket from the finder also ends up here.
            socket = null;
            input = null;
            output = null;
            throw new DatasourceException(e);
        }
    }

    @Override
    public void close() throws DatasourceException {
        if (socket == null) {
            return;
        }

        Exception exception = null;

        try {
            // Failures closing the streams are only printed, so the socket is still closed.
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            socket.close();
        } catch (Exception e) {
            exception = e;
        }

        // The fields are cleared before the socket error is rethrown, so even a failed close
        // leaves the transport closed and reopenable.
        socket = null;
        input = null;
        output = null;

        if (exception != null) {
            throw new DatasourceException(exception);
        }
    }

    @Override
    public int read(byte[] buffer) throws DatasourceException {
        // The field is read once into a local, so the read uses one stable reference even if
        // close() clears the field meanwhile.
        InputStream input = this.input;
        if (input == null) {
            throw new NotConnectedException();
        }
        try {
            return input.read(buffer);
        } catch (IOException e) {
            // IOExceptions are converted by createFromIOException; every other throwable is
            // wrapped as is.
            throw DatasourceException.createFromIOException(e);
        } catch (Throwable ex) {
            throw new DatasourceException(ex);
        }
    }

    @Override
    public void write(byte[] buffer, String destinationName) throws DatasourceException {
        OutputStream output = this.output;
        if (output == null) {
            throw new NotConnectedException();
        }
        try {
            output.write(buffer);
        } catch (IOException e) {
            throw DatasourceException.createFromIOException(e);
        } catch (Throwable e) {
            throw new DatasourceException(e);
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    //-------------------------------------------------------------------------
    // Helper methods
    //-------------------------------------------------------------------------

    private BluetoothSocket getSocket() throws TBluetoothException {
        // While open, this returns the connected socket, so getStatus checks that socket's pairing
        // instead of doing a new lookup.
        if(socket != null)
            return socket;

        return deviceFinder.findSocket(
                settings.getDeviceAddress(),
                settings.getServiceUuid());
    }

}
