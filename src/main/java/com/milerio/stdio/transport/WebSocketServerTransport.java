package com.milerio.stdio.transport;

import java.net.InetSocketAddress;
import java.nio.channels.NotYetConnectedException;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.NoClientConnectedException;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.NotConnectedException;

public class WebSocketServerTransport extends ServerTransportBase implements WebSocketServer.ServerEventListener {

    public static final DatasourceType TYPE = DatasourceType.WEBSOCKET_SERVER;

    private WebSocketServerConfig serverConfig;

    private WebSocketServer server;

    private class ServerConnectionAdapter implements ServerConnection {

        public ServerConnectionAdapter() {
            onStart();
        }

        @Override
        public int read(byte[] buffer) throws InterruptedException {
            String message = WebSocketServerTransport.this.server.getMessages().take();
            int size = -1;

            // end-of-transmission marker queued when the connection closes
            if (!message.equals("\u0004")) {
                byte[] data = message.getBytes();

                size = data.length;
                if (size > buffer.length) {
                    throw new IndexOutOfBoundsException("Read buffer too small.");
                }

                System.arraycopy(data, 0, buffer, 0, size);
            }
            return size;
        }

        @Override
        public void write(byte[] buffer, String destinationName) {
            WebSocketServerTransport.this.server.send(buffer);
        }

        @Override
        public void close() {
            WebSocketServerTransport.this.server.disconnect();
        }

        @Override
        public boolean isOpen() {
            try {
                return WebSocketServerTransport.this.server.isConnected();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onStart() {
            /* ignored */
        }

        @Override
        public String getRemoteAddress() {
            if (WebSocketServerTransport.this.server == null) {
                return null;
            }
            final InetSocketAddress address = WebSocketServerTransport.this.server.getRemoteAddress();
            return address != null ? address.toString() : null;
        }

        @Override
        public void onMessage(Object message) {
            /* ignored */
        }
    };

    public WebSocketServerTransport(WebSocketServerConfig serverConfig, ObservableTransport.Listener serverListener) {
        super(serverListener);
        this.serverConfig = serverConfig;

        server = null;

        connections.add(new ServerConnectionAdapter());
    }

    //-------------------------------------------------------------------------
    // Implementor's methods
    //-------------------------------------------------------------------------

    @Override
    public DatasourceType getType() {
        return TYPE;
    }


    @Override
    public void open(int connectTimeout) throws DatasourceException {
        if (server != null) {
            return;
        }

        DatasourceException e = null;
        try {
            server = new WebSocketServer(this, serverConfig.getPort(), serverConfig.getOptions());
            server.start();

        } catch (Exception ex) {
            e = new DatasourceException(ex);
        }

        if (e != null) {
            server = null;
            throw e;
        }
    }

    @Override
    public void close() throws DatasourceException {
        try {
            stopServer();
        } catch (Exception e) {
            throw new DatasourceException(e);
        }
    }

    private void stopServer() throws InterruptedException {
        if (server == null)
            return;

        server.stop();
        server = null;
    }

    @Override
    public int read(byte[] buffer) throws DatasourceException {
        try {
            return connections.get(0).read(buffer);
        } catch (Exception e) {
            throw new DatasourceException(e);
        }
    }

    @Override
    public void write(byte[] buffer, String destinationName) throws DatasourceException {
        if (server == null) {
            throw new NotConnectedException();
        }

        if (!isClientConnected()) {
            throw new NoClientConnectedException();
        }

        try {
            connections.get(0).write(buffer, destinationName);
        } catch (WebsocketNotConnectedException e) {
            throw new NotConnectedException(e);
        } catch (NotYetConnectedException e) {
            throw new NotConnectedException(e);
        } catch (IllegalArgumentException e) {
            throw new DatasourceException(e);
        } catch (Exception e) {
            throw new DatasourceException(e);
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    //-------------------------------------------------------------------------
    // Interface ServerEventListener methods
    //-------------------------------------------------------------------------

    @Override
    public void onConnected(Object source) {
        notifyConnected(source);
    }

    @Override
    public void onDisconnected(Object source) {
        notifyDisconnected(source);
    }

    @Override
    public void onError(Exception exception) {
        notifyError(new DatasourceException(exception));
    }

}
