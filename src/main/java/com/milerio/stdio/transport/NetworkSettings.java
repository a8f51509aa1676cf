/*
 * Base for settings made of an address and a port: it compares and serializes those two fields,
 * and subclasses add their own fields and the data version check around them.
 */
package com.milerio.stdio.transport;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

import java.util.Objects;

/**
 * Settings of a transport that uses an address and a port. A server uses the port only.
 */
public abstract class NetworkSettings extends TransportSettings {

    protected String address;
    /**
     * Zero until set; the default constructor also leaves the address null.
     */
    protected int port;

    public NetworkSettings() {
    }

    public NetworkSettings(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equalsSettings(TransportSettings object) {
        // Accepts any NetworkSettings subtype, so a subclass that adds fields has to override this
        // and check its own type first, as the WebSocket server settings do.
        if (object instanceof NetworkSettings) {
            NetworkSettings other = (NetworkSettings) object;
            return port == other.port && Objects.equals(address, other.address);
        }
        return false;
    }

    @Override
    protected void readFields(FieldStream stream, int dataVersion) throws InvalidSettingsFormatException {
        // The data version is not checked here; subclasses check it before calling. The address
        // string comes before the port int, the order writeFields uses.
        address = stream.readString();
        port = stream.readInt();
    }

    @Override
    protected void writeFields(FieldStream stream, int flags) {
        stream.writeString(address);
        stream.writeInt(port);
    }

}
