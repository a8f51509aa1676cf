/*
 * Sends activation requests over HTTP GET and turns the server's reply into an accept or reject
 * response. The constructor sets up the transport, an XML parser factory and a request builder
 * with a SHA1 digest. Callers take the builder, build query parameters, pass them to fetch, and
 * call close when done to shut the transport down. Every failure reaches callers as
 * ActivationException.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivationClient {

    //------------------------------_-- private variables --

    private HttpTransport transport;

    private final XmlPullParserFactory parserFactory;
    private final ActivationRequestBuilder requestBuilder;

    //------------------------------_-- constructor & initialization --

    public ActivationClient(TApplication context) throws ActivationException {
        // Any failure here, such as a missing SHA1 algorithm, becomes ActivationException, so no
        // client is returned half built.
        try {
            transport = new HttpTransport(context.getProductName());
            parserFactory = XmlPullParserFactory.newInstance();
            requestBuilder = new ActivationRequestBuilder(context, MessageDigest.getInstance("SHA1"));
        } catch(Throwable ex) {
            throw new ActivationException("System resources insufficient", ex);
        }
    }

    public ActivationRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * Setting transport to null makes repeated close calls do nothing.
     */
    public void close() {
        if(transport != null) {
            transport.shutdown();
            transport = null;
        }
    }

    //------------------------------_-- public implementation --

    public Response fetch(String url, ActivationRequestBuilder.QueryParams query) throws ActivationException {
        // The query's string form is appended to the base url as a path segment after a slash.
        return fetchUrl(url + "/" + query);
    }

    Response fetchUrl(String url) throws ActivationException {

        Response response = null;
        HttpGet gm = null;
        try {

            // Create HTTP query
            gm = new HttpGet(url);

            // Execute query request and get response
            HttpResponse hr = transport.execute(gm);
            if(hr.getStatusLine().getStatusCode() != 200) {
                // This plain Exception is caught below as a Throwable, so a non-200 status reaches
                // the caller as "Communication error".
                throw new Exception("HTTP error " + hr.getStatusLine().getStatusCode());
            }

            // Read response; the request is only aborted if no content was read
            HttpEntity he = hr.getEntity();
            if(he != null) {
                response = ActivationResponseParser.parseResponse(he.getContentType().getValue(), he.getContent(),
                        parserFactory);
                // Clearing gm marks the request as finished so the finally block does not abort
                // it; a failure before this point, including one while parsing, leaves gm set and
                // the request is aborted.
                gm = null;
            }

        } catch(IOException ex) {
            throw new ActivationException("Communication with server failed", ex);

        } catch(Throwable ex) {
            throw new ActivationException("Communication error", ex);

        } finally {
            if(gm != null) {
                gm.abort();
            }
        }

        // Done
        if(response == null) {
            // Reached when the entity is null: no exception was thrown, but nothing was parsed.
            throw new ActivationException("Missing response from server");
        }
        return response;
    }

    /**
     * Marker interface for activation response status.
     */
    public interface Response {
    }

    public interface AcceptResponse extends Response {

        String getSystemId();

        String getLicensee();

        String getActivationKey();
    }

    public interface RejectResponse extends Response {
        String getError();
    }
}
