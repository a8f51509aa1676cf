package com.milerio.commons.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats shared by the library.
 */
public final class DateFormats {

	/**
	 * Timestamp usable in file names, e.g. "20240131_235959". SimpleDateFormat is not thread safe.
	 */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	private DateFormats() {
	}
}
