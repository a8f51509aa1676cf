/*
 * Turns the activation server's reply into an ActivationClient.Response. parseResponse chooses a
 * path by content type. An XML reply must open with a MILERIO_ActivationResponse element whose
 * first child, Error or License, selects ErrorResponse or LicenseResponse. Each of those
 * constructors then pulls events from the shared parser up to the end of the document. Other text
 * replies are read raw into an ErrorResponse, while any other content type or unexpected tag ends
 * in an exception.
 */
package com.milerio.license2;

import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for a server response.
 *
 *
 */
public class ActivationResponseParser {

    /**
     * License activated successfully.
     */
    public static class LicenseResponse implements ActivationClient.AcceptResponse {

        private static final Logger2 LOG = LoggerFactory.getLogger("Moas License");

        private String licensee;

        private Date expiration;

        private String key;

        private String systemId;

        private String settings;

        /**
         * Called with the parser just past the License start tag; reads every remaining start tag
         * up to the end of the document, including tags that follow the License element.
         */
        LicenseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Parse license
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // Every start tag, known or not, is read with nextText, so each element met here
                // must hold only text; a nested child element makes nextText throw out of the
                // constructor.
                switch (name) {
                    case "Licensee":
                        licensee = parser.nextText();
                        LOG.debug("LIC: PARSED: %s = '%s'", name, licensee);
                        break;
                    case "Key":
                        key = parser.nextText();
                        LOG.debug("LIC: PARSED: %s = '%s'", name, key);
                        break;
                    case "Settings":
                        settings = parser.nextText();
                        LOG.debug("LIC: PARSED: %s = '%s'", name, settings);
                        break;
                    case "SystemId":
                        // Parse SystemId
                        systemId = parser.nextText();
                        LOG.debug("LIC: PARSED: %s = '%s'", name, systemId);
                        break;
                    default: // NOP
                        LOG.debug("LIC: PARSED: %s = '%s'", name, parser.nextText());
                        break;
                }
            }

            // Parse expiration date
            try {
                // Only a licensee that starts with "TEMP:" and has at least 12 characters carries
                // a date. The seven characters at indexes 5 to 11 go to
                // MoasLicenseValidator.parseDate, e.g. "TEMP:ABCDEFG rest" yields "ABCDEFG".
                if ((licensee.length() > 11) && licensee.startsWith("TEMP:")) {
                    String tempFormat = licensee.substring(5, 12);
                    expiration = MoasLicenseValidator.parseDate(tempFormat);
                    LOG.debug("LIC: PARSED: date = '%s'", tempFormat);
                    LOG.debug("LIC: PARSED: expiration = '%s'", expiration);
                } else {
                    LOG.debug("LIC: PARSED: NO TEMP");
                }
            } catch (Exception ex) {
                // Any failure here is only logged and leaves expiration null, including a missing
                // Licensee tag, which leaves licensee null, or a date that does not parse.
                LOG.debug("LIC: PARSED: Exception: %s", ex.getMessage());
            }
        }

        @Override
        public String getLicensee() {
            return key;
        }

        @Override
        public String getSystemId() {
            return systemId;
        }

        @Override
        public String getActivationKey() {
            return settings;
        }

        @Override
        public String toString() {
            return "{"
                    + "License "
                    + key
                    + " ("
                    + systemId
                    + "|"
                    + expiration
                    + ")"
                    + " to "
                    + licensee
                    + "}";
        }
    }

    /**
     * License not activated.
     */
    public static class ErrorResponse implements ActivationClient.RejectResponse {

        private final boolean isError;

        private String description;

        /**
         * Raw text reply: it counts as information rather than an error when it contains "OK"
         * anywhere, e.g. "OK: done". The whole text becomes the description.
         */
        ErrorResponse(String errorResponse) {
            isError = !errorResponse.contains("OK");
            description = errorResponse;
        }

        /**
         * Keeps the text of the last Description element met before the end of the document. The
         * description stays null when none appears, and the response is always marked as an error.
         */
        ErrorResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Parse error
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Description")) {
                    description = parser.nextText();
                }
            }
            isError = true;
        }

        @Override
        public String getError() {
            return description;
        }

        @Override
        public String toString() {
            return (isError ? "ERROR> " : "INFO> ") + description;
        }

    }

    public static ActivationClient.Response parseResponse(String contentType, InputStream inputStream, XmlPullParserFactory parserFactory) throws Exception {

        // Start parsing response, create ret value
        ActivationClient.Response response = null;

        // The content type is matched by prefix, so "text/xml; charset=UTF-8" still takes the XML
        // path, and any other "text/" type takes the raw branch.
        if (contentType.startsWith("text/xml")) {
            // Create Parser
            XmlPullParser parser = parserFactory.newPullParser();

            // Set reader on inputStream
            parser.setInput(inputStream, "UTF-8");

            // nextTag skips whitespace and returns only a start or an end tag; it throws on other
            // content, so each else branch below is reached only when an end tag comes first.
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("MILERIO_ActivationResponse")) {
                    // The first child element of the root alone decides which response type is
                    // built.
                    if (parser.nextTag() == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        switch (tag) {
                            case "Error":
                                response = new ErrorResponse(parser);
                                break;
                            case "License":
                                response = new LicenseResponse(parser);
                                break;
                            default:
                                throw new Exception("Unknown server content response");
                        }
                    } else {
                        throw new Exception("Unknown server response");
                    }
                } else {
                    throw new Exception("Unknown server response");
                }
            } else {
                throw new Exception("Invalid server response");
            }
        } else if (contentType.startsWith("text/")) {
            byte[] buffer = new byte[4096];

            // A single read returns at most 4096 bytes, possibly fewer than the stream holds, so a
            // longer reply is cut off. The bytes are decoded with the platform default charset.
            int l = inputStream.read(buffer);
            // Raw response
            response = new ErrorResponse(new String(buffer, 0, l));

        } else { // Else ignore this response (like if parsing failed)
        }

        // If null -> leave exception
        if (response == null) {
            // Reached when the content type does not start with "text/", since that path leaves
            // response null.
            throw new Exception("Unknown server response");
        }

        // return result it, by reference
        return response;
    }
}
