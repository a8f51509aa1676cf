package com.milerio.stdio.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the transports that listen for clients. The connections are kept in order of creation.
 */
public abstract class ServerTransportBase extends ObservableTransport {

    protected final List<ServerConnection> connections = new ArrayList<ServerConnection>();

    protected ServerTransportBase(ObservableTransport.Listener serverListener) {
        super(serverListener);
    }

    public boolean isClientConnected() {
        for (ServerConnection connection : connections) {
            if (connection.isOpen())
                return true;
        }
        return false;
    }

}
