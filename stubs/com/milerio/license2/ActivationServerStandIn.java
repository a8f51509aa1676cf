// Stand-in for the licence activation server, which cannot be had here: a small HTTP server on this machine that
// refuses every activation. The start command and the tests start it; the app never does.
package com.milerio.license2;

import android.content.Context;
import android.net.Uri;

import com.milerio.android.commons.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1 at the port of the server URL setting (R.string.commons_MOAS_server_url) and refuses
 * every request (toas-01.ashx) with an Error reply in the MILERIO_ActivationResponse XML. It never hands out a
 * license.
 */
public final class ActivationServerStandIn implements AutoCloseable {

    public static final String REFUSAL = "Activation code not accepted";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    private ActivationServerStandIn(HttpServer server) {
        this.server = server;
    }

    public static ActivationServerStandIn start(Context context) throws IOException {
        int port = Uri.parse(context.getString(R.string.commons_MOAS_server_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ActivationServerStandIn standIn = new ActivationServerStandIn(server);
        server.createContext("/", exchange -> {
            synchronized (standIn.requests) {
                standIn.requests.add(exchange.getRequestURI().toString());
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><MILERIO_ActivationResponse><Error>"
                    + "<Description>" + REFUSAL + "</Description></Error></MILERIO_ActivationResponse>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return standIn;
    }

    /** @return the path and query of every request received, oldest first */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
