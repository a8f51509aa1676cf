/*
 * Turns one cursor column into display text, with the formatting chosen by the column's data type
 * in a TableDefinition. Prices go to PriceFormat, date and time types go to formatDate using the
 * device's date and time settings, numeric types get a locale number format, and anything else is
 * shown as stored. A single shared instance holds the application context and a highlight color
 * read once from resources. When decoration is asked for, the text is wrapped in a span of that
 * color.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.milerio.inventory.R;
import com.milerio.inventory.data.PriceFormat;
import com.milerio.inventory.data.TableDefinition;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CursorValueFormatter {

	private Context context;
	private static CursorValueFormatter instance;
	
	private int textColor; 
	
	public static CursorValueFormatter getInstance( Context applicationContext ) {
		if (instance == null) {
			instance = new CursorValueFormatter(applicationContext.getApplicationContext());
		}
		return instance;
	}
	
	private CursorValueFormatter( Context context ) {
		this.context = context;
		Resources res = context.getResources();
		this.textColor  =  res.getColor(R.color.highlighted_text);
	}
	
	public CharSequence formatValue( TableDefinition dftp, int columnIndex, Cursor cursor, boolean decorate) {
		// A null column yields an empty string even when decorate is true, so no span is added.
		if (cursor.isNull(columnIndex)) return "";
		TableDefinition.ColumnDefinition dcm = dftp.getColumnDefinition(columnIndex);
		
		String text = null;
		if (dcm != null) {
			switch (dcm.getDataType()) {
			case PRICE:
				text = PriceFormat.format(cursor.getString(columnIndex), dcm);
				break;
			case DATE:
			case DATE_EXPIRATION:
			case TIME:
			case TIMESTAMP:
				// getLong is boxed to a Long, so formatDate takes its Number branch and reads the
				// value as milliseconds since the epoch.
				text = formatDate(dcm.getDataType(), cursor.getLong(columnIndex));
				break;
			case QUANTITY:
			case INTEGER:
			case DECIMAL:
				// Only INTEGER uses the integer format; QUANTITY and DECIMAL keep fractions, so
				// 2.5 shows as "2.5" for a quantity but as "2" for an integer column.
				text = formatNumber(cursor.getDouble(columnIndex), dcm.getDataType() == TableDefinition.DataType.INTEGER);
				break;
			default:
				text = cursor.getString(columnIndex);
			}
		} else {
			text = cursor.getString(columnIndex);
		}
		if (!decorate) return text;
		
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// SPAN_INCLUSIVE_EXCLUSIVE lets text later inserted at the start take the color, while
		// text appended at the end does not.
		sb.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
		return sb;
	}
	
	private String formatNumber(Object object, boolean integerOnly) {
		// The integer format rounds half to even, so 3.5 becomes "4" and 2.5 becomes "2"; grouping
		// separators follow the default locale.
		NumberFormat nf = integerOnly ? NumberFormat.getIntegerInstance() :  NumberFormat.getNumberInstance();
		if (object instanceof Number) {
			return nf.format((Number) object);
		}
		return object.toString();
	}
	
	/**
	 * Accepts epoch milliseconds as any Number, a Date or a Calendar; any other object comes back
	 * as its toString. Date and time patterns come from the user's device settings through the
	 * context.
	 */
	public String formatDate( TableDefinition.DataType date_type, Object object ) {
		Date date;
		if (object instanceof Number) {
			date = new Date( ((Number) object).longValue() );
		} else if (object instanceof Date) {
			date = (Date) object;
		} else if ( object instanceof Calendar ) {
			date = ((Calendar) object).getTime();
		} else {
			return object.toString();
		}
		
		DateFormat df = null;
		DateFormat tf = null;

		if (date_type == TableDefinition.DataType.DATE || date_type == TableDefinition.DataType.DATE_EXPIRATION || date_type == TableDefinition.DataType.TIMESTAMP) {
			df =  android.text.format.DateFormat.getDateFormat(context);
		}
		if (date_type == TableDefinition.DataType.TIME || date_type == TableDefinition.DataType.DATE_EXPIRATION || date_type == TableDefinition.DataType.TIMESTAMP) {
			tf =  android.text.format.DateFormat.getTimeFormat(context);
		}
		
		// DATE and DATE_EXPIRATION print the date only and TIME prints the time only, while
		// TIMESTAMP prints the date, one space, then the time.
		switch (date_type) {
		case DATE:
		case DATE_EXPIRATION:
			return df.format(date);
		case TIME:
			return tf.format(date);
		case TIMESTAMP:
		default:
			return df.format(date) + " " + tf.format(date);
		}
	}
}
