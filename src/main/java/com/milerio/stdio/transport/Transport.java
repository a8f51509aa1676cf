package com.milerio.stdio.transport;

import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.DatasourceException;

/**
 * Byte channel under a device: opened and closed by the device's worker, which reads from it.
 * A read returns the number of bytes read, or -1 at the end of the stream.
 */
public abstract class Transport {

    public abstract DatasourceType getType();

    /**
     * A transport that needs no adapter is always ready.
     */
    public AdapterState getStatus() {
        return AdapterState.READY;
    }

    public abstract void open(int connectTimeout) throws DatasourceException;

    public abstract void close() throws DatasourceException;

    public abstract int read(byte[] buffer) throws DatasourceException;

    public abstract void write(byte[] buffer, String destinationName) throws DatasourceException;

    /**
     * Called by the device before it reconnects.
     */
    public abstract void reset();

    /**
     * Clears what the transport kept from the last connection. The base keeps nothing.
     */
    protected void resetState() {
    }

}
