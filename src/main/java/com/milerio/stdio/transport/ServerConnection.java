package com.milerio.stdio.transport;

/**
 * One client connection of a server transport.
 */
public interface ServerConnection {

    /** Returns the number of bytes read, or -1 when the client has gone. */
    public int read(byte[] buffer) throws InterruptedException;

    public void write(byte[] buffer, String destinationName);

    public void close();

    public boolean isOpen();

    public void onStart();

    public String getRemoteAddress();

    public void onMessage(Object message);
}
