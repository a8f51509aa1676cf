/*
 * Base for preference stores that expose string values by key. It turns a set into a string array,
 * parses booleans, and dumps every key and value, sorted by key, as text.
 */
package com.milerio.android.preference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public abstract class BasePreferences {

	public abstract String getValue(String key);
	
	public abstract String[] getKeys();

	protected String[] toStringArray(Set<?> values) {
		// A null set gives an empty array; the order follows the set's iterator.
		String[] strings = new String[values == null ? 0 : values.size()];
		if (values != null) {
			int i = 0;
			final Iterator<?> iter = values.iterator();
			while (iter.hasNext()) {
				strings[i++] = iter.next().toString();
			}
		}
		return strings;
	}
	
	protected boolean parseBoolean(String key, String value) throws PreferenceException {
		try {
			// Gives true only for "true" in any letter case; anything else, null included, gives
			// false.
			return Boolean.parseBoolean(value);
		} catch (NumberFormatException e) {
			throw new PreferenceException(key, value, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final String[] keys = getKeys();
		final StringBuilder buf = new StringBuilder("BASE").append(" -- {\n");
		
		// Sorts the keys in place. With keys "b" and "a" the output is the BASE opening line, then
		// a line for a and a line for b, each as key = 'value';, and then the closing line.
		Arrays.sort(keys);
		for (String key : keys) {
			final StringBuilder line = new StringBuilder("  ");
			try {
				// getValue() declares no checked exception; this keeps the catch clause valid
				if (false) {
					throw (PreferenceException) null;
				}
				line.append(key).append(" = '").append(getValue(key)).append("';");
			} catch (PreferenceException ex) {
				line.append("<error>");
			}
			buf.append(line.append("\n"));
		}

		return buf.append("} -- BASE\n").toString();
	}
}
