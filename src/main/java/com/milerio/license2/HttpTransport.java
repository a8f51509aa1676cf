package com.milerio.license2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP connection to the activation server (Apache HttpClient). TLS goes through the platform's socket
 * factory and host name check: Android's own older org.apache.http.conn.ssl classes hide HttpClient's.
 */
public class HttpTransport {

    //------------------------------_-- constants --------------------------------------------------

    private static final int TIMEOUT = 30000;

    //------------------------------_-- private variables --

    private final CloseableHttpClient client;

    //------------------------------_-- constructor & initialization --

    /**
     * @param userAgent the user agent sent with every request
     */
    public HttpTransport(String userAgent) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        client = HttpClients.custom().setUserAgent(userAgent).setDefaultRequestConfig(config)
                .setConnectionManager(connections).build();
    }

    //------------------------------_-- public implementation --

    public HttpResponse execute(HttpGet request) throws IOException {
        return client.execute(request);
    }

    /**
     * Closes the connections; the transport is not used afterwards.
     */
    public void shutdown() {
        try {
            client.close();
        } catch(IOException ex) {
            // Nothing left to release
        }
    }

    //------------------------------_-- private definitions --

    /**
     * TLS sockets of the platform, checked against the host name.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if(localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket tls = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The handshake checks the certificate against the host name
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            return tls;
        }
    }
}
