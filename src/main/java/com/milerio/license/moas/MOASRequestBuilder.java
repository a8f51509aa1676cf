/*
 * Builds a license request as an ordered list of name/value pairs that renders itself as a
 * relative URL with a UTF-8 form-encoded query. createRequest fills the pairs from the caller's
 * registration details and from the ProductInfo given at construction.
 */
package com.milerio.license.moas;

import com.milerio.commons.product.ProductInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class MOASRequestBuilder {

    /**
     * Parameters appear in the query in the order they were added.
     */
    public class MOASRequest extends ArrayList<NameValuePair> {

        private static final long serialVersionUID = 1L;

        private String            url;

        public MOASRequest(final String url) {
            super();
            this.url = url;
        }

        /**
         * A null value is not stored and gives false, so an optional field such as company drops
         * out of the query instead of appearing empty. Any other value is stored through its
         * toString.
         */
        public boolean add(final String name, final Object value) {
            if (value == null) {
                return false;
            }
            else {
                super.add(new BasicNameValuePair(name, value.toString()));
                return true;
            }
        }

        @Override
        public String toString() {
            // For example, url toas-01.ashx with code "A B" and zip "123" renders as
            // toas-01.ashx?code=A+B&zip=123.
            return url + "?" + URLEncodedUtils.format(this, "UTF-8");
        }
    }

    private static final char[] EMPTY_CHARS = new char[] {};

    private MessageDigest       digest;

    protected ProductInfo       productInfo;

    protected MOASRequestBuilder(final ProductInfo productInfo, final MessageDigest digest) {
        super();

        this.productInfo = productInfo;
        this.digest = digest;
    }

    public MOASRequest createRequest(final String licenseCode, //
                                     final String email, final String company, //
                                     final String country, final String city, final String zip) {

        final MOASRequest request = new MOASRequest("toas-01.ashx");
        request.add("code", licenseCode);
        request.add("email", email);
        request.add("company", company);
        // Several values are packed into one parameter with semicolons: product 7 with version 2
        // gives products=7;2, and kind 3 gives licensekinds=7;3;Unknown.
        request.add("products", productInfo.getProductId() + ";" + productInfo.getProductVersion());
        request.add("systemid", productInfo.getSystemId());
        request.add("licensekinds", productInfo.getProductId() + ";" + productInfo.getLicenseKind() + ";Unknown");
        request.add("", Locale.getDefault().getLanguage().toUpperCase());
        request.add("country", country);
        request.add("city", city);
        request.add("zip", zip);
        // The current time in milliseconds makes each request URL different from earlier ones.
        request.add("NoCache", System.currentTimeMillis());

        return request;
    }
}
