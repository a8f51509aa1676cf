/*
 * Settings of the WebSocket server: the inherited address and port plus TLS options, which the
 * copy constructor and setOptions store as a new SslOptions copy. In the stream, after the data
 * version, come the address, the port, the enabled flag, the key store path and its password.
 */
package com.milerio.stdio.transport;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

/**
 * Settings of the WebSocket server: the port it listens on and its TLS options.
 */
public class WebSocketServerConfig extends NetworkSettings {

    protected SslOptions options;

    public WebSocketServerConfig() {
        this.options = new SslOptions();
    }

    /**
     * Copy constructor
     */
    public WebSocketServerConfig(WebSocketServerConfig source) {
        super(source.address, source.port);
        // Copies the options so the new settings and the source never share one SslOptions, which
        // read would otherwise change for both.
        this.options = new SslOptions(source.options);
    }

    public SslOptions getOptions() {
        return options;
    }

    public void setOptions(SslOptions options) {
        this.options = new SslOptions(options);
    }

    @Override
    public TransportSettings copy() {
        return new WebSocketServerConfig(this);
    }

    @Override
    public boolean equalsSettings(TransportSettings object) {
        // The type check comes first, so the cast in the options comparison cannot fail; the super
        // call compares address and port.
        return (object instanceof WebSocketServerConfig) && super.equalsSettings(object)
                && options.isEqual(((WebSocketServerConfig) object).options);
    }

    @Override
    public DatasourceType getType() {
        return DatasourceType.WEBSOCKET_SERVER;
    }

    @Override
    public int getDataVersion() {
        return 1;
    }

    @Override
    protected void readFields(FieldStream stream, int dataVersion) throws InvalidSettingsFormatException {
        if (dataVersion != 1) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION);
        }
        super.readFields(stream, 1);
        // With secrets on, the certificate and password are read from the stream, so the empty
        // defaults passed here are never used.
        options.read(stream, true, new SslOptions());
    }

    @Override
    protected void writeFields(FieldStream stream, int flags) {
        super.writeFields(stream, flags);
        // Writes the certificate and password too, matching what readFields reads back.
        options.write(stream, true);
    }

}
