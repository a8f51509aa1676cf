package com.milerio.stdio.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.stdio.StdIOEnvironment;
import com.milerio.stdio.exceptions.StdIOException;
import com.milerio.stdio.exceptions.TransportClosedException;
import com.milerio.stdio.platform.BluetoothDeviceFinder;
import com.milerio.stdio.platform.FinderStatus;

public class BluetoothTransport extends Transport {

    public static final TransportType TYPE = TransportType.BLUETOOTH_CLIENT;

    private BluetoothSettings settings;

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
    public TransportType getType() {
        return TYPE;
    }


    @Override
    public FinderStatus getStatus() {
        FinderStatus status = deviceFinder.getStatus();

        // Only a READY finder status is refined. Any failure while looking up the socket counts as
        // BT_DEVICE_NOT_FOUND.
        if (status == FinderStatus.READY) {
            try {
                if (getSocket() == null) {
                    status = FinderStatus.BT_DEVICE_NOT_FOUND;
                } else if (getSocket().isPaired() == false) {
                    status = FinderStatus.BT_DEVICE_NOT_PAIRED;
                }
            } catch (BluetoothException e) {
                status = FinderStatus.BT_DEVICE_NOT_FOUND;
            }
        }

        return status;
    }

    @Override
    public void open(int connectTimeout) throws StdIOException {
        // Opening an already open transport is a no-op.
        if (socket != null) {
            return;
        }

        try {
            socket = getSocket();
            socket.connect();

            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (Exception e) {
            // All three fields are cleared on any failure, so the next open() retries from
            // scratch.
            socket = null;
            input = null;
            output = null;
            throw new StdIOException(e);
        }
    }

    @Override
    public void close() throws StdIOException {
        if (socket == null) {
            return;
        }

        // Stream close failures are only printed. A socket close failure is rethrown, but only
        // after the fields are cleared, so the transport counts as closed even when close()
        // throws.
        Exception exception = null;

        try {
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

        socket = null;
        input = null;
        output = null;

        if (exception != null) {
            throw new StdIOException(exception);
        }
    }

    @Override
    public int read(byte[] buffer) throws StdIOException {
        // The field is read once so that the null check and the read use the same stream, even if
        // close() clears the field meanwhile. A result of -1 means end of stream.
        InputStream input = this.input;
        if (input == null) {
            throw new TransportClosedException();
        }
        try {
            return input.read(buffer);
        } catch (IOException e) {
            throw StdIOException.fromIOException(e);
        } catch (Throwable ex) {
            throw new StdIOException(ex);
        }
    }

    @Override
    public void write(byte[] buffer, String destinationName) throws StdIOException {
        OutputStream output = this.output;
        if (output == null) {
            throw new TransportClosedException();
        }
        try {
            output.write(buffer);
        } catch (IOException e) {
            throw StdIOException.fromIOException(e);
        } catch (Throwable e) {
            throw new StdIOException(e);
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    //-------------------------------------------------------------------------
    // Helper methods
    //-------------------------------------------------------------------------

    private BluetoothSocket getSocket() throws BluetoothException {
        // Reuses the open socket. Otherwise a new lookup by address and service UUID runs on every
        // call.
        if(socket != null)
            return socket;

        return deviceFinder.findSocket(
                settings.getDeviceAddress(),
                settings.getServiceUuid());
    }

}
