/*
 * Settings for the WebSocket client transport: the NetworkSettings address and port plus TLS
 * options. The class copies, compares and serializes these settings and turns them into what the
 * client connects with. getUri builds the connection URI from the address, port and TLS flag.
 * createSocket builds the TLS socket used when TLS is enabled. Options are assigned only through
 * setOptions, which wraps them in new SslOptions(...). The serialized form is data version 1.
 */
package com.milerio.stdio.transport;

import android.os.Build;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.ssl.SslContextFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class WebSocketClientConfig extends NetworkSettings {

    /**
     * Taken from WebSocketClientTransport so the config and the transport report the same
     * datasource type.
     */
    public static final DatasourceType TYPE = WebSocketClientTransport.TYPE;

    //-------------------------------------------------------------------------

    private static final SslOptions DEFAULT_OPTIONS = new SslOptions();

    protected SslOptions options;

    public WebSocketClientConfig() {
        // Calls the overridable createDefaultOptions, so a subclass override supplies the starting
        // options.
        this.setOptions(createDefaultOptions());
    }

    /**
     * Copy constructor
     */
    public WebSocketClientConfig(WebSocketClientConfig source) {
        // Copies the address and port fields straight from the source and then its options through
        // setOptions.
        super(source.address, source.port);

        this.setOptions(source.options);
    }

    //-------------------------------------------------------------------------
    // Implementor's methods
    //-------------------------------------------------------------------------

    @Override
    public TransportSettings copy() {
        return new WebSocketClientConfig(this);
    }

    @Override
    public boolean equalsSettings(TransportSettings object) {
        // instanceof also admits subclasses. A match needs both the base network settings and the
        // TLS options to be equal; any other settings type is unequal.
        if ((object instanceof WebSocketClientConfig)) {
            WebSocketClientConfig other = (WebSocketClientConfig) object;
            return super.equalsSettings(object)
                    && options.isEqual(other.options);
        }
        return false;
    }

    @Override
    public DatasourceType getType() {
        return TYPE;
    }

    //-------------------------------------------------------------------------
    // WebSocket specific methods
    //-------------------------------------------------------------------------

    protected SslOptions createDefaultOptions() {
        // Used both at construction and as the fallback defaults when reading options from a
        // stream.
        return DEFAULT_OPTIONS;
    }

    public SslOptions getOptions() {
        return options;
    }

    public void setOptions(SslOptions options) {
        this.options = new SslOptions(options);
    }

    //-------------------------------------------------------------------------
    // Stream read/write
    //-------------------------------------------------------------------------

    @Override
    protected void readFields(FieldStream stream, int dataVersion) throws InvalidSettingsFormatException {
        // Only data version 1 is readable. The base fields are read first, then the options, into
        // the existing options object.
        if (dataVersion != 1) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION);
        }

        super.readFields(stream, 1);
        options.read(stream, true, createDefaultOptions());
    }

    @Override
    protected void writeFields(FieldStream stream, int flags) {
        // The order must match readFields: base fields first, then the options.
        super.writeFields(stream, flags);
        options.write(stream, true);
    }

    //-------------------------------------------------------------------------
    // Getting object for WebSocket clients start
    //-------------------------------------------------------------------------

    public URI getUri() throws URISyntaxException {
        String scheme = null;
        String address = null;

        String[] parts = getAddress().split("://");
        if (parts.length > 2) {
            throw new IllegalArgumentException("Invalid server address");
        } else if (parts.length == 2) {
            scheme = parts[0];
            address = parts[1];

            if ("ws".equalsIgnoreCase(scheme)) {
                if (options.isEnabled()) {
                    throw new IllegalArgumentException("Specified URL scheme doesn't match SSL settings");
                }
            } else if ("wss".equalsIgnoreCase(scheme)) {
                if (!options.isEnabled()) {
                    throw new IllegalArgumentException("Specified URL scheme doesn't match SSL settings");
                }
            } else {
                throw new IllegalArgumentException("Wrong URL scheme");
            }
        } else {
            scheme = "ws";

            if (options.isEnabled()) {
                scheme += "s";
            }

            address = parts[0];
        }

        // The port goes after the host, before any path ("host/ws" gives "ws://host:port/ws").
        int slash = address.indexOf('/');
        String path = (slash >= 0) ? address.substring(slash) : "";
        address = (slash >= 0) ? address.substring(0, slash) : address;

        return new URI(String.format(Locale.US, "%s://%s:%d%s", scheme, address, port, path));
    }

    /**
     * Creates TLS socket for WebSocket client.
     *
     * @param externalTrustManagers external managers, or <code>null</code> if none
     * @return new socket
     */
    public SSLSocket createSocket(TrustManager[] externalTrustManagers) throws IOException {
        SSLContext context;
        // With a certificate, the key store loaded from the options' certificate and password
        // supplies client keys. Without one, only the given trust managers are used, and those may
        // be null.
        if (options.hasCertificate()) {

            context = SslContextFactory.createContext("TLS", externalTrustManagers, SslContextFactory.loadKeyStore(options.getCertificate()), options.getPassword());

        } else {

            context = SslContextFactory.createContext("TLS", externalTrustManagers);
        }
        // The no-argument createSocket returns an unconnected socket, which the WebSocket client
        // connects itself.
        SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket();

        // Restrict the enabled protocols on older Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21, the socket enables only those of TLSv1, TLSv1.1 and TLSv1.2 that the
            // context supports, in that order. For example, supported {SSLv3, TLSv1, TLSv1.2}
            // gives [TLSv1, TLSv1.2]. If none is supported, the socket keeps its defaults.
            Set<String> supportedProtocols = new HashSet<String>(Arrays.asList(context.getSupportedSSLParameters().getProtocols()));

            List<String> enabledProtocols = new ArrayList<>();
            if (supportedProtocols.contains("TLSv1")) {
                enabledProtocols.add("TLSv1");
            }
            if (supportedProtocols.contains("TLSv1.1")) {
                enabledProtocols.add("TLSv1.1");
            }
            if (supportedProtocols.contains("TLSv1.2")) {
                enabledProtocols.add("TLSv1.2");
            }

            if (!enabledProtocols.isEmpty()) {
                sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[]{}));
            }
        }

        return sslSocket;
    }

    @Override
    public int getDataVersion() {
        // Must agree with the only version readFields accepts.
        return 1;
    }

}
