/*
 * Feeds three server bodies through ActivationResponseParser.parseResponse and checks which
 * response type each one becomes. An XML Error element becomes a RejectResponse with its
 * Description text. An XML License element becomes an AcceptResponse. A plain-text body becomes a
 * RejectResponse that carries the whole text.
 */
package com.milerio.license2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ActivationResponseParserTest {

    @Test
    public void repliesOfTheServerAreParsed() throws Exception {
        // The content type has a charset parameter and the body has an XML declaration, and both
        // still take the XML path.
        ActivationClient.RejectResponse refused = (ActivationClient.RejectResponse) parse("text/xml; charset=utf-8",
                "<?xml version=\"1.0\"?><MILERIO_ActivationResponse><Error><Description>Unknown code</Description>"
                        + "</Error></MILERIO_ActivationResponse>");
        assertEquals("Unknown code", refused.getError());

        ActivationClient.AcceptResponse accepted = (ActivationClient.AcceptResponse) parse("text/xml",
                "<MILERIO_ActivationResponse><License><Licensee>ACME</Licensee><Key>K1</Key><SystemId>SERIAL://7"
                        + "</SystemId><Settings>S1</Settings></License></MILERIO_ActivationResponse>");
        // As asserted, getLicensee yields the Key text ("K1") rather than the Licensee text, and
        // getActivationKey yields the Settings text.
        assertEquals("K1", accepted.getLicensee());
        assertEquals("SERIAL://7", accepted.getSystemId());
        assertEquals("S1", accepted.getActivationKey());

        // A non-XML content type makes the raw body the error message.
        assertEquals("Server busy", ((ActivationClient.RejectResponse) parse("text/plain", "Server busy")).getError());
    }

    /**
     * Encodes the body as UTF-8 and gives the parser a fresh XmlPullParserFactory on each call.
     */
    private static ActivationClient.Response parse(String contentType, String body) throws Exception {
        return ActivationResponseParser.parseResponse(contentType,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), XmlPullParserFactory.newInstance());
    }
}
