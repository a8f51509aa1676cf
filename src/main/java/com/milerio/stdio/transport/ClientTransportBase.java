package com.milerio.stdio.transport;

/**
 * Base of the transports that connect to a server.
 */
public abstract class ClientTransportBase extends ObservableTransport {

    protected ClientTransportBase(ObservableTransport.Listener connectionListener) {
        super(connectionListener);
    }

}
