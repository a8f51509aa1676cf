package com.milerio.stdio.device;

import com.milerio.stdio.BufferPolicy;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.transport.BluetoothSettings;
import com.milerio.stdio.transport.TransportSettings;
import com.milerio.stdio.transport.WebSocketClientConfig;
import com.milerio.stdio.transport.WebSocketServerConfig;

/**
 * Settings of one device: its data source type, the settings of the transport of that type, and
 * its read buffer. A type without a transport has no transport settings (null).
 */
public class DatasourceDevice {

    public static final int DEFAULT_BUFFER_SIZE = 4096;

    private final DatasourceType type;
    private final TransportSettings settings;
    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private BufferPolicy bufferPolicy = BufferPolicy.GROW;

    /**
     * Creates a device of the given type with the default settings of that type.
     */
    public DatasourceDevice(DatasourceType type) {
        this.type = type;

        switch (type) {
            case BLUETOOTH_CLIENT:
                settings = new BluetoothSettings();
                break;
            case WEBSOCKET_CLIENT:
                settings = new WebSocketClientConfig();
                break;
            case WEBSOCKET_SERVER:
                settings = new WebSocketServerConfig();
                break;
            default:
                settings = null;
                break;
        }
    }

    /**
     * Copy constructor
     */
    public DatasourceDevice(DatasourceDevice source) {
        this.type = source.type;
        this.settings = (source.settings != null) ? source.settings.copy() : null;
        this.bufferSize = source.bufferSize;
        this.bufferPolicy = source.bufferPolicy;
    }

    public DatasourceType getType() {
        return type;
    }

    /**
     * The transport settings, of the class that matches the type; null for a type without
     * transport.
     */
    public TransportSettings getSettings() {
        return settings;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public BufferPolicy getBufferPolicy() {
        return bufferPolicy;
    }

    public void setBufferPolicy(BufferPolicy bufferPolicy) {
        this.bufferPolicy = bufferPolicy;
    }

    /**
     * True when the other device has the same type, buffer and transport settings. False for null.
     */
    public boolean matches(DatasourceDevice other) {
        if (other == null || other.type != type || other.bufferSize != bufferSize || other.bufferPolicy != bufferPolicy) {
            return false;
        }
        return (settings == null) ? other.settings == null : settings.equalsSettings(other.settings);
    }

}
