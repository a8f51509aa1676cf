/*
 * Reports an XML parse error together with the parser's line and column at the time the exception
 * is built, and puts that position in front of the message text.
 */
package com.milerio.inventory.core.xml;

import org.xmlpull.v1.XmlPullParser;

public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    private int             line;
    private int             column;

    public XMLException(final XmlPullParser parser, final String reason) {
        this(parser, reason, null);
    }

    public XMLException(final XmlPullParser parser, final String reason, final Throwable cause) {
        super("At line " + parser.getLineNumber() + ":" + parser.getColumnNumber() + ": " + reason, cause);
        this.line = parser.getLineNumber();
        this.column = parser.getColumnNumber();
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }
}
