/*
 * Extends the positioned XML error with the name of the token at fault and a flag telling whether
 * that token was an attribute rather than an element.
 */
package com.milerio.inventory.core.xml;

import org.xmlpull.v1.XmlPullParser;

public class XMLTokenException extends XMLException {

    private static final long serialVersionUID = 1L;

    private String            name;
    private boolean           attribute;

    public XMLTokenException(final XmlPullParser parser, final String reason, final String name, final boolean isAttribute) {
        // The message and position come from the parser in the same way as in the base class.
        super(parser, reason);
        this.name = name;
        this.attribute = isAttribute;
    }

    public String getTokenName() {
        return name;
    }

    public boolean isAttribute() {
        return attribute;
    }
}
