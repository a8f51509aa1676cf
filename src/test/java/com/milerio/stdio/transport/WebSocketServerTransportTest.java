/*
 * Starts the WebSocket server transport on a free local port and connects a java-websocket client
 * to it. The client sends a text message, which is read back through the transport. The same
 * transport object is opened and closed twice, so the second pass checks that it accepts clients
 * again after close. The connect helper retries because the server binds its port in the
 * background.
 */
package com.milerio.stdio.transport;

import static org.junit.Assert.assertEquals;

import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * The WebSocket server transport closed and opened again, as a reconnecting device does.
 */
public class WebSocketServerTransportTest {

    @Test
    public void reopenedTransportTakesClientsAgain() throws Exception {
        WebSocketServerConfig config = new WebSocketServerConfig();
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setPort(socket.getLocalPort());
        }
        WebSocketServerTransport transport = new WebSocketServerTransport(config, null);
        byte[] buffer = new byte[64];
        for (int run = 0; run < 2; run++) {
            transport.open(1000);
            org.java_websocket.client.WebSocketClient client = connect(URI.create("ws://127.0.0.1:" + config.getPort()));
            client.send("4006381333931-" + run);
            // read fills the buffer and returns the byte count. "4006381333931-0" is 15 ASCII
            // bytes, well within the 64-byte buffer.
            assertEquals("4006381333931-" + run, new String(buffer, 0, transport.read(buffer)));
            // Waits for the client's close handshake to finish before the transport is closed.
            client.closeBlocking();
            transport.close();
        }
    }

    /** The server binds its port in the background, so the first tries may be refused. */
    private static org.java_websocket.client.WebSocketClient connect(URI uri) throws InterruptedException {
        // At worst there are 50 tries, each waiting up to 1 s to connect plus a 50 ms pause: about
        // 52.5 s before the AssertionError.
        for (int i = 0; i < 50; i++) {
            // A new client is built on each try because a java-websocket client object cannot be
            // connected a second time.
            org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(uri) {
                public void onOpen(ServerHandshake handshake) {
                }
                public void onMessage(String message) {
                }
                public void onClose(int code, String reason, boolean remote) {
                }
                public void onError(Exception ex) {
                }
            };
            if (client.connectBlocking(1, TimeUnit.SECONDS))
                return client;
            Thread.sleep(50);
        }
        throw new AssertionError("cannot connect to " + uri);
    }
}
