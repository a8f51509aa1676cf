package com.milerio.stdio.transport;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

/**
 * Settings of one transport type. The stream form is the data version followed by the fields.
 */
public abstract class TransportSettings {

    public abstract TransportSettings copy();

    public abstract boolean equalsSettings(TransportSettings object);

    public abstract DatasourceType getType();

    /** Version of the field layout that writeFields writes. */
    public abstract int getDataVersion();

    protected abstract void readFields(FieldStream stream, int dataVersion) throws InvalidSettingsFormatException;

    protected abstract void writeFields(FieldStream stream, int flags);

    public void read(FieldStream stream) throws InvalidSettingsFormatException {
        readFields(stream, stream.readInt());
    }

    public void write(FieldStream stream) {
        stream.writeInt(getDataVersion());
        writeFields(stream, 0);
    }

}
