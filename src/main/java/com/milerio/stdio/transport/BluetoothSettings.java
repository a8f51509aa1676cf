/*
 * Holds the remote device address and service UUID that a Bluetooth client transport connects
 * with, and serializes them through the base class's versioned stream form: the base writes the
 * data version, then writeFields writes the two strings, and read passes the stored version to
 * readFields, which accepts only 1.
 */
package com.milerio.stdio.transport;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

import java.util.Objects;

/**
 * Settings of a Bluetooth client: the address of the remote device and the UUID of its service.
 */
public class BluetoothSettings extends TransportSettings {

    /** Serial Port Profile */
    public static final String SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private String deviceAddress;
    private String serviceUuid;

    public BluetoothSettings() {
        // The address stays null until set; the UUID defaults to the serial port profile constant.
        this(null, SERIAL_PORT_UUID);
    }

    public BluetoothSettings(String deviceAddress, String serviceUuid) {
        this.deviceAddress = deviceAddress;
        this.serviceUuid = serviceUuid;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    @Override
    public TransportSettings copy() {
        // Strings are immutable, so no setter on either object can change the other.
        return new BluetoothSettings(deviceAddress, serviceUuid);
    }

    @Override
    public boolean equalsSettings(TransportSettings object) {
        if (object instanceof BluetoothSettings) {
            BluetoothSettings other = (BluetoothSettings) object;
            // Objects.equals makes two null addresses equal, so two unset default settings compare
            // equal.
            return Objects.equals(deviceAddress, other.deviceAddress) && Objects.equals(serviceUuid, other.serviceUuid);
        }
        return false;
    }

    @Override
    public DatasourceType getType() {
        return DatasourceType.BLUETOOTH_CLIENT;
    }

    @Override
    public int getDataVersion() {
        // Must match the check in readFields; raising it without accepting the new value there
        // makes every written setting unreadable.
        return 1;
    }

    @Override
    protected void readFields(FieldStream stream, int dataVersion) throws InvalidSettingsFormatException {
        if (dataVersion != 1) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION);
        }
        // Read order must match writeFields: address first, then UUID.
        deviceAddress = stream.readString();
        serviceUuid = stream.readString();
    }

    @Override
    protected void writeFields(FieldStream stream, int flags) {
        stream.writeString(deviceAddress);
        stream.writeString(serviceUuid);
    }

}
