package com.milerio.stdio.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Builds the TLS contexts of the WebSocket transports. Failures are thrown as
 * IllegalStateException.
 */
public final class SslContextFactory {

    private SslContextFactory() {
    }

    /**
     * Context without own keys. Null trust managers select the platform's default ones.
     */
    public static SSLContext createContext(String protocol, TrustManager[] trustManagers) {
        return createContext(protocol, trustManagers, null);
    }

    /**
     * Context whose keys come from the given key store, unlocked with the password.
     */
    public static SSLContext createContext(String protocol, TrustManager[] trustManagers, KeyStore keyStore, String password) {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password != null ? password.toCharArray() : new char[0]);
            return createContext(protocol, trustManagers, factory.getKeyManagers());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the key store file (the platform's default type); its integrity is not checked.
     */
    public static KeyStore loadKeyStore(String keyStoreFile) {
        try (InputStream input = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(input, null);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext createContext(String protocol, TrustManager[] trustManagers, KeyManager[] keyManagers) {
        try {
            SSLContext context = SSLContext.getInstance(protocol);
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
