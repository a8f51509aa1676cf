/*
 * Writes typed values into an ordered list of strings and reads them back through a cursor, so
 * readers must call the read methods in the order the values were written. Ints and booleans are
 * stored as their decimal text or "true"/"false". Any reading fault ends in an
 * InvalidSettingsFormatException.
 */
package com.milerio.stdio;

import com.milerio.stdio.exception.InvalidSettingsFormatException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of text fields written and read in the same order. The text form joins the fields,
 * each URL-encoded, with ','. A null string is written as an empty one and read back as null.
 */
public class FieldStream {

    private final List<String> fields = new ArrayList<String>();
    /**
     * Index of the next field to read. It only ever advances.
     */
    private int position = 0;

    /** Creates an empty stream to write to. */
    public FieldStream() {
    }

    /** Creates a stream that reads the fields of the given text. */
    public FieldStream(String text) throws InvalidSettingsFormatException {
        if (text == null) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT);
        }
        try {
            // The limit -1 keeps trailing empty fields, so "a,," gives three fields and not one.
            // Each field is decoded on its own, so an encoded ',' inside a field survives the
            // split.
            for (String field : text.split(",", -1)) {
                // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz",
                // and that exception is wrapped below.
                fields.add(URLDecoder.decode(field, "UTF-8"));
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT, e);
        }
    }

    public void writeString(String value) {
        // An empty string reads back as null too, just like null itself.
        fields.add(value != null ? value : "");
    }

    public void writeInt(int value) {
        fields.add(String.valueOf(value));
    }

    public void writeBoolean(boolean value) {
        fields.add(String.valueOf(value));
    }

    public String readString() throws InvalidSettingsFormatException {
        if (position >= fields.size()) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT);
        }
        String value = fields.get(position++);
        // Running past the last field throws above instead of returning null.
        return value.isEmpty() ? null : value;
    }

    public int readInt() throws InvalidSettingsFormatException {
        try {
            // A missing value becomes the text "null", which fails to parse and is reported as a
            // format error.
            return Integer.parseInt(String.valueOf(readString()));
        } catch (NumberFormatException e) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT, e);
        }
    }

    public boolean readBoolean() throws InvalidSettingsFormatException {
        String value = String.valueOf(readString());
        // Only the exact texts are accepted, so "TRUE" or a null field is rejected instead of
        // silently reading as false.
        if (!value.equals("true") && !value.equals("false")) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT);
        }
        return Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        try {
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0)
                    text.append(',');
                // For example, the fields "a,b", null and 5 give "a%2Cb,,5".
                text.append(URLEncoder.encode(fields.get(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

}
