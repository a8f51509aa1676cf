package com.milerio.stdio.transport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ArrayBlockingQueue;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public static interface ErrorListener {

        public void onError(Exception exception);
    }

    private ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<String>(1024);

    private ErrorListener listener;

    public WebSocketClient(ErrorListener listener, WebSocketClientConfig settings) throws URISyntaxException, IOException {
        super(settings.getUri());

        if (settings.getOptions().isEnabled()) {
            setSocket(settings.createSocket(null));
        }

        this.listener = listener;
    }

    public ArrayBlockingQueue<String> getMessages() {
        return messages;
    }

    //-------------------------------------------------------------------------
    // Methods called by client implementation.
    //-------------------------------------------------------------------------

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        // ignore
    }

    @Override
    public void onMessage(String message) {
        messages.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // signals the end of the stream to the reader
        messages.add("\u0004");
    }

    @Override
    public void onError(Exception exception) {
        listener.onError(exception);
    }


}
