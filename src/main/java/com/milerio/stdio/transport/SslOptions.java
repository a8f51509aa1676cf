package com.milerio.stdio.transport;

import com.milerio.stdio.FieldStream;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.util.Strings;

import java.util.Objects;

/**
 * TLS options of a WebSocket transport: whether TLS is on, and the key store file with the
 * password of its key, when one is used.
 */
public class SslOptions {

    private boolean enabled;
    private String certificate;
    private String password;

    /** TLS off, no key store. */
    public SslOptions() {
    }

    public SslOptions(boolean enabled, String certificate, String password) {
        this.enabled = enabled;
        this.certificate = certificate;
        this.password = password;
    }

    /**
     * Copy constructor
     */
    public SslOptions(SslOptions source) {
        this(source.enabled, source.certificate, source.password);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasCertificate() {
        return !Strings.isBlank(certificate);
    }

    /** Path of the key store file. */
    public String getCertificate() {
        return certificate;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEqual(SslOptions other) {
        return other != null && enabled == other.enabled
                && Objects.equals(certificate, other.certificate) && Objects.equals(password, other.password);
    }

    /**
     * Without secrets only the enabled flag is in the stream; the key store and the password are
     * then taken from the defaults.
     */
    public void read(FieldStream stream, boolean withSecrets, SslOptions defaults) throws InvalidSettingsFormatException {
        enabled = stream.readBoolean();
        if (withSecrets) {
            certificate = stream.readString();
            password = stream.readString();
        } else {
            certificate = defaults.certificate;
            password = defaults.password;
        }
    }

    public void write(FieldStream stream, boolean withSecrets) {
        stream.writeBoolean(enabled);
        if (withSecrets) {
            stream.writeString(certificate);
            stream.writeString(password);
        }
    }

}
