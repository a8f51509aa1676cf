/*
 * Builds the query for an activation request: buildActivationRequest reads the device identifier
 * and product data from the AppCallbacks instance and adds them, with the caller's values, to a
 * QueryParams list. QueryParams.toString then joins the relative endpoint and the form-encoded
 * pairs into one request string.
 */
package com.milerio.license2;

import android.text.TextUtils;

import com.milerio.commons.app.AppCallbacks;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Creates an HTTP message for the activation protocol.
 *
 *
 */
public class ActivationRequestBuilder {

    private static final char[] HEX_DIGITS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private final AppCallbacks deviceInfo;

    private final MessageDigest digest;

    protected ActivationRequestBuilder(AppCallbacks deviceInfo, MessageDigest digest) {
        this.deviceInfo = deviceInfo;
        this.digest = digest;
    }

    public QueryParams buildActivationRequest(String activationCode, String name, String company, String country, String city, String zip) throws ActivationException {

        // A null or empty identifier stops the request with an ActivationException before any
        // parameter is added.
        String id = deviceInfo.getDeviceIdentifier();

        // Check if identifier not found (permission missing)
        if (TextUtils.isEmpty(id)) {
            throw new ActivationException("Permission TELEPHONE for reading Serial or IMEI number is missing.");
        }

        QueryParams request = new QueryParams("toas-01.ashx");

        // Add parameters for activation request
        request.addParam("code", activationCode);
        request.addParam("email", name);
        request.addParam("company", company);
        // Product number and name joined by a semicolon, e.g. 42 and "Name" give "42;Name".
        request.addParam("products", deviceInfo.getResourceInteger() + ";" + deviceInfo.getProductName());
        request.addParam("systemid", id);
        // Same product number, then the compatibility level and a fixed third field, e.g.
        // "42;1;Unknown".
        request.addParam("licensekinds", deviceInfo.getResourceInteger() + ";" + deviceInfo.getCompatibilityLevel() +";Unknown");
        request.addParam("lan", Locale.getDefault().getLanguage().toUpperCase());
        request.addParam("country", country);
        request.addParam("city", city);
        request.addParam("zip", zip);
        // The current time in milliseconds makes each request string differ, so a cache cannot
        // answer it with an older reply.
        request.addParam("NoCache", System.currentTimeMillis());

        // Return request
        return request;
    }

    /**
     * Ordered list of name-value pairs tied to a relative endpoint; it keeps insertion order and
     * allows repeated keys.
     */
    public static class QueryParams extends ArrayList<NameValuePair> {

        private final String url;

        public QueryParams(String url) {
            this.url = url;
        }

        /**
         * Adds the pair only for a non-null value, converted with toString, and returns true. For
         * null it adds nothing and returns false, so a null country, city or zip is left out of
         * the query.
         */
        public boolean addParam(String key, Object value) {
            // Create ret value
            boolean added = false;

            // Nothing to do if empty
            if (value != null) {
                // Create name-value pair
                NameValuePair valuePair = new BasicNameValuePair(key, value.toString());

                // Add it to this list
                super.add(valuePair);
                added = true;
            }

            // Return ret value
            return added;
        }

        @Override
        public String toString() {
            // Pairs are form-encoded as UTF-8 in list order, e.g. code "A 1" and lan "DE" give
            // "toas-01.ashx?code=A+1&lan=DE".
            return this.url + "?" + URLEncodedUtils.format(this, "UTF-8");
        }
    }

}
