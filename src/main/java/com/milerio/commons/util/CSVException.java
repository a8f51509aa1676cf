/*
 * Checked CSV error that keeps the token, line and column where it occurred.
 */
package com.milerio.commons.util;

public class CSVException extends Exception {
    private static final long serialVersionUID = 1L;
	private int line;
    private int column;
    private int token;

	public CSVException(String message, int token, int line, int column) {
	    super("At " + line + "," + column + ": " + message);
	    this.line = line;
	    this.column = column;
	    this.token = token;
	}

    public int getLineNumber() {
		return line;
	}

	public int getColumnNumber() {
		return column;
	}
	
	public int getTokenNumber() {
		return token;
	}
}
