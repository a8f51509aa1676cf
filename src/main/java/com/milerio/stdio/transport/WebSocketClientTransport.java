package com.milerio.stdio.transport;

import java.nio.channels.NotYetConnectedException;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.NotConnectedException;

public class WebSocketClientTransport extends ClientTransportBase implements WebSocketClient.ErrorListener {

    public static final DatasourceType TYPE = DatasourceType.WEBSOCKET_CLIENT;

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
    public DatasourceType getType() {
        return TYPE;
    }


    @Override
    public void open(int connectTimeout) throws DatasourceException {
        if (client != null) {
            return;
        }

        DatasourceException e = null;
        try {
            client = new WebSocketClient(this, config);
            if (!client.connectBlocking()) {
                e = new DatasourceException(DatasourceException.Error.FAILED);
            }
        } catch (Exception ex) {
            e = new DatasourceException(ex);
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
    public int read(byte[] buffer) throws DatasourceException {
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
            throw new DatasourceException(e);
        } catch (IndexOutOfBoundsException e) {
            throw new DatasourceException(e);
        } catch (Exception e) {
            throw new DatasourceException(e);
        }
    }

    @Override
    public void write(byte[] buffer, String destinationName) throws DatasourceException {
        try {
            client.send(buffer);
        } catch (WebsocketNotConnectedException e) {
            throw new NotConnectedException(e);
        } catch (NotYetConnectedException e) {
            throw new NotConnectedException(e);
        } catch (Exception e) {
            throw new DatasourceException(e);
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
        notifyError(new DatasourceException(exception));
    }

}
