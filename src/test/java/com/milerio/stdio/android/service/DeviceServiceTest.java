package com.milerio.stdio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.android.preference.activity.WebsocketServerPreferences;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.DeviceNotConfiguredException;
import com.milerio.stdio.exception.DeviceNotStartedException;
import com.milerio.stdio.exception.DeviceNotStoppedException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.transport.WebSocketClientConfig;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device service reached through DeviceServiceConnection, with WebSocket peers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    /** Listener calls as method name followed by the arguments */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Each listener call becomes an array of its name followed by its arguments, so a call with
     * arguments a and b is stored as {name, a, b}. The list is copy-on-write, so await can iterate
     * it while service threads add to it.
     */
    private final DeviceService.IServiceListener listener = (DeviceService.IServiceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DeviceService.IServiceListener.class}, (proxy, method, args) -> {
                // args is null for a call without arguments, and the array then holds only the
                // name.
                Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                event[0] = method.getName();
                if (args != null)
                    System.arraycopy(args, 0, event, 1, args.length);
                events.add(event);
                return null;
            });

    private Application app;
    private StdIOLocalService service;
    private DeviceServiceConnection connection;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(StdIOLocalService.class);
        // Makes bindService hand this service's binder to any bind for the StdIOLocalService
        // component, so the connection reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StdIOLocalService.class), service.onBind(null));
        connection = new DeviceServiceConnection(listener);
        assertTrue(connection.bind(app));
        // No device call is made until the connection reports that it is bound.
        await("onServiceConnected", null);
    }

    @After
    public void tearDown() {
        connection.unbind();
        // Releases any devices a test leaves behind.
        service.disposeDevices();
    }

    @Test
    public void serverDeviceUsesPortFromSettingsScreenAndReadsWhatClientSends() throws Exception {
        PreferenceActivity screen = Robolectric.buildActivity(WebsocketServerPreferences.class).setup().get();
        // change invokes the preference's own listener; true means the value is accepted.
        assertTrue(change(screen.findPreference("STDIO.DEVICE_TYPE"), "WEBSOCKET_SERVER"));
        Preference portPreference = screen.findPreference("STDIO.SERVER_PORT");
        // 70000 is above the largest TCP port, 65535, so it is refused and a toast gives the
        // reason.
        assertFalse(change(portPreference, "70000"));
        assertEquals("70000 is not a valid number here.", ShadowToast.getTextOfLatestToast());
        // The operating system picks a port that is unused at this moment, and the socket is
        // closed again before the device binds it.
        int port = freePort();
        assertTrue(change(portPreference, String.valueOf(port)));

        // Loads the device from the settings the screen just accepted, so it is a server on that
        // port.
        DatasourceDevice device = new DeviceSettingsCodec(app).load();
        int id = connection.addDevice(device);
        // The second run shows that a stopped server starts again.
        for (int run = 0; run < 2; run++) {
            // Clearing stops await from matching the previous run's events.
            events.clear();
            connection.startDevice(id);
            await("onStateChanged", DeviceState.STARTED);
            try {
                // A started device cannot be replaced; setDevice throws DeviceNotStoppedException.
                connection.setDevice(id, device);
                fail("a running device was replaced");
            } catch (DeviceNotStoppedException expected) {
            }

            Peer peer = Peer.connect(URI.create("ws://127.0.0.1:" + port));
            await("onClientConnected", null);
            // The run number makes each run's data distinct, for example "4006381333931-1" in the
            // second run.
            peer.send("4006381333931-" + run);
            await("onDataReceived", null);
            // The bytes are decoded as LATIN1. A second read straight after returns null because
            // the single message has been consumed.
            assertEquals("4006381333931-" + run, new String(connection.readData(id), "LATIN1"));
            assertNull(connection.readData(id));

            // The peer is closed before the device is stopped.
            peer.closeBlocking();
            connection.stopDevice(id);
            await("onStateChanged", DeviceState.STOPPED);
        }
    }

    @Test
    public void clientDeviceReadsFromServerThenReportsLostConnectionAndGivesUp() throws Exception {
        // The latch lets the test continue only after the server reports that it is listening.
        CountDownLatch started = new CountDownLatch(1);
        // A one-element array lets the server thread hand back the handshake path.
        String[] path = new String[1];
        // Port 0 lets the operating system choose a port, which getPort reports later.
        WebSocketServer peer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                path[0] = handshake.getResourceDescriptor();
                // The server sends one message as soon as the client opens the connection.
                conn.send("0123456789012");
            }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }
            public void onMessage(WebSocket conn, String message) {
            }
            public void onError(WebSocket conn, Exception ex) {
            }
            public void onStart() {
                started.countDown();
            }
        };
        peer.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));

        DatasourceDevice device = new DatasourceDevice(DatasourceType.WEBSOCKET_CLIENT);
        ((WebSocketClientConfig) device.getSettings()).setAddress("127.0.0.1/scanner");
        ((WebSocketClientConfig) device.getSettings()).setPort(peer.getPort());
        int id = connection.addDevice(device);
        connection.startDevice(id);
        await("onConnectionEstablished", null);
        await("onDataReceived", null);
        assertEquals("0123456789012", new String(connection.readData(id), "LATIN1"));
        assertEquals("/scanner", path[0]);

        // Clearing here means the awaits below see only events that follow the server's stop.
        events.clear();
        peer.stop(1000);
        // The DeviceError is the second argument of the call (index 2 of the event). await scans
        // all recorded events, so these lines check that each event happened, not their order.
        DeviceError lost = (DeviceError) await("onConnectionLost", null)[2];
        assertEquals(DatasourceException.Error.CONN_CLOSED, lost.getDatasourceError());
        await("onStateChanged", DeviceState.RECONNECTING);
        DeviceError failed = (DeviceError) await("onConnectionFailed", null)[2];
        assertEquals(DeviceErrorException.Error.DATASOURCE_ERROR, failed.getErrorType());
        // The client stops retrying and reports MAX_CONNECTION_ATTEMPTS as the error type.
        await("onError", DeviceErrorException.Error.MAX_CONNECTION_ATTEMPTS);
        await("onStateChanged", DeviceState.ERROR);
        assertEquals(DeviceState.ERROR, connection.getDeviceState(id));
        try {
            // In the ERROR state, reading throws DeviceNotStartedException.
            connection.readData(id);
            fail("read from a failed device");
        } catch (DeviceNotStartedException expected) {
        }
    }

    @Test
    public void unknownHandleAndDeviceWithoutPortAreRefused() throws Exception {
        try {
            // Handle 7 was never issued by addDevice.
            connection.getDeviceState(7);
            fail("unknown handle accepted");
        } catch (InvalidHandleException expected) {
        }
        // A default server device has no port, so starting it is refused.
        int id = connection.addDevice(new DatasourceDevice(DatasourceType.WEBSOCKET_SERVER));
        try {
            connection.startDevice(id);
            fail("device without port started");
        } catch (DeviceNotConfiguredException expected) {
        }
        // A refused start leaves the device STOPPED.
        assertEquals(DeviceState.STOPPED, connection.getDeviceState(id));
    }

    /**
     * Waits for a listener call with that name and, when given, that second argument (of an
     * error: that error type).
     */
    private Object[] await(String name, Object arg) throws InterruptedException {
        // Polls for up to 15 seconds and returns the first matching event, which may be one
        // recorded before the call.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs callbacks posted to it, so listener calls made there
            // reach events.
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                // For an event whose second argument is a DeviceError, the value compared is its
                // error type; otherwise it is the last argument. For example, onError with a
                // MAX_CONNECTION_ATTEMPTS error matches arg MAX_CONNECTION_ATTEMPTS.
                Object value = (event.length > 2 && event[2] instanceof DeviceError) ? ((DeviceError) event[2]).getErrorType() : event[event.length - 1];
                if (event[0].equals(name) && (arg == null || arg.equals(value)))
                    return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " " + arg);
    }

    private static boolean change(Preference preference, String value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static int freePort() throws Exception {
        // Binds port 0, reads the port that was assigned, and closes the socket so the port can be
        // used again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A WebSocket client that ignores all callbacks and is used only to connect, send and close.
     */
    private static class Peer extends WebSocketClient {

        Peer(URI uri) {
            super(uri);
        }

        /** The server device binds its port in the background, so the first tries may be refused. */
        static Peer connect(URI uri) throws InterruptedException {
            // Makes up to 100 attempts, each waiting up to 1 second plus a 50 ms pause. Every
            // attempt uses a new client.
            for (int i = 0; i < 100; i++) {
                Peer peer = new Peer(uri);
                if (peer.connectBlocking(1, TimeUnit.SECONDS))
                    return peer;
                Thread.sleep(50);
            }
            throw new AssertionError("cannot connect to " + uri);
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception ex) {
        }
    }
}
