package com.milerio.stdio.transport;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

import com.milerio.stdio.ssl.SslContextFactory;

public class WebSocketServer extends org.java_websocket.server.WebSocketServer {

    public static interface ServerEventListener {

        public void onConnected(Object source);

        public void onDisconnected(Object source);

        public void onError(Exception exception);
    }

    //-------------------------------------------------------------------------

    private ServerEventListener listener;

    private ArrayBlockingQueue<String> messages;

    private WebSocket connection;
    private InetSocketAddress address;

    public WebSocketServer(ServerEventListener listener, int port, SslOptions options) {
        super(new InetSocketAddress(port));
        // Lets a restarted server bind the port while a closed connection of the last run waits out
        // TIME_WAIT.
        setReuseAddr(true);

        this.listener = listener;
        this.messages = new ArrayBlockingQueue<String>(1024);

        this.connection = null;
        this.address = null;

        if (options.isEnabled()) {
            SSLContext serverContext;
            if (options.hasCertificate()) {

                serverContext = SslContextFactory.createContext("TLS", null, SslContextFactory.loadKeyStore(options.getCertificate()), options.getPassword());

            } else {

                serverContext = SslContextFactory.createContext("TLS", null);
            }

            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(serverContext));
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    public ArrayBlockingQueue<String> getMessages() {
        return messages;
    }

    //-------------------------------------------------------------------------
    // Methods called by client implementation
    //-------------------------------------------------------------------------

    public void send(byte[] buffer) {
        WebSocket channel = connection;
        if (channel == null) {
            throw new WebsocketNotConnectedException();
        }

        channel.send(buffer);
    }

    public void disconnect() {
        WebSocket channel = connection;
        if (channel == null) {
            return;
        }

        channel.close(CloseFrame.GOING_AWAY);
        connection = null;
    }

    //-------------------------------------------------------------------------
    // Methods overridden from base class
    //-------------------------------------------------------------------------

    // Only a single client connection is accepted at a time
    @Override
    protected boolean onConnect(SelectionKey key) {
        return connection == null;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        this.connection = connection;
        this.address = connection.getRemoteSocketAddress();
        listener.onConnected(address);
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (remote) {
            listener.onDisconnected(address);
        }
        this.connection = null;
        this.address = null;

        // signals the end of the stream to the reader
        this.messages.add("\u0004");
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        messages.add(message);
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        listener.onError(exception);
    }

    @Override
    public void onStart() {
    }

}
