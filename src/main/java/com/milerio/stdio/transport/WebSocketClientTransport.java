package com.milerio.stdio.transport;

import java.nio.channels.NotYetConnectedException;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import com.milerio.stdio.exceptions.StdIOException;
import com.milerio.stdio.exceptions.TransportClosedException;

public class WebSocketClientTransport extends ClientTransportBase implements WebSocketClient.ErrorListener {

    public static final TransportType TYPE = TransportType.WEBSOCKET_CLIENT;

    protected WebSocketClientConfig config;

    protected WebSocketClient client;

    public WebSocketClientTransport(WebSocketClientConfig config, ObservableTransport.Listener connectionListener) {
        super(connectionListener);
        this.config = config;

        client = null;
    }

    //-------------------------------------------------------------------------
    // Implementor's methods
    //-------------------------------------------------------------------------

    @Override
    public TransportType getType() {
        return TYPE;
    }


    @Override
    public void open(int connectTimeout) throws StdIOException {
        if (client != null) {
            return;
        }

        StdIOException e = null;
        try {
            client = new WebSocketClient(this, config);
            if (!client.connectBlocking()) {
                e = new StdIOException(StdIOException.Reason.FAILED);
            }
        } catch (Exception ex) {
            e = new StdIOException(ex);
        }

        if (e != null) {
            client = null;
            throw e;
        }
    }

    @Override
    public void close() {
        if (client == null)
            return;

        client.close();
        client = null;
    }

    @Override
    public int read(byte[] buffer) throws StdIOException {
        try {

            String message = client.getMessages().take();
            // end-of-transmission marker queued when the connection closes
            if (message.equals("\u0004")) {
                return -1;
            }

            byte[] data = message.getBytes();

            int size = data.length;
            if (size > buffer.length) {
                throw new IndexOutOfBoundsException("Read buffer too small.");
            }

            System.arraycopy(data, 0, buffer, 0, size);
            return size;
        } catch (InterruptedException e) {
            throw new StdIOException(e);
        } catch (IndexOutOfBoundsException e) {
            throw new StdIOException(e);
        } catch (Exception e) {
            throw new StdIOException(e);
        }
    }

    @Override
    public void write(byte[] buffer, String destinationName) throws StdIOException {
        try {
            client.send(buffer);
        } catch (WebsocketNotConnectedException e) {
            throw new TransportClosedException(e);
        } catch (NotYetConnectedException e) {
            throw new TransportClosedException(e);
        } catch (Exception e) {
            throw new StdIOException(e);
        }
    }

    @Override
    public void reset() {
        resetState();
    }

    //-------------------------------------------------------------------------
    // Interface ErrorListener
    //-------------------------------------------------------------------------

    @Override
    public void onError(Exception exception) {
        notifyError(new StdIOException(exception));
    }

}
