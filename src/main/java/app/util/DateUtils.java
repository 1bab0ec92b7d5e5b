/*
 * Parses and formats java.util.Date values through a new SimpleDateFormat built on each call. The
 * short methods pass a null locale and calendar on to the two WithLocale methods, which hold all
 * the logic and fall back to the default locale.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility functions for dealing with Dates.
 * 
 */
public final class DateUtils {
	
	public static Date now() {
		return new Date();		
	}

	public static Date parseDate(String datum, String muster) {
		return parseDateWithLocale(datum, muster, (Locale) null, (Calendar) null);
	}

	public static Date parseDateWithLocale(String datum, String muster,
				Locale locale, Calendar calendar) {
		Date date;
	
		// Null or empty input yields null instead of a parse attempt.
		if (datum != null && datum.length() != 0) {
			DateFormat format = new SimpleDateFormat(
					muster,
					locale == null ? Locale.getDefault() : locale);
	
			// Only a given calendar replaces the format's own, which also sets the time zone used.
			if (calendar != null) {
				format.setCalendar(calendar);
			}
			try {
				date = format.parse(datum);
			} catch (ParseException e) {
				// Parse failures become unchecked exceptions that carry the input, the pattern and
				// the cause.
				throw new RuntimeException(
						"ERROR: Could not convert '"
								+ datum
								+ "'"
								+ "using mask '"
								+ muster
								+ "'.",
						e);
			}
		} else {
			date = null;
		}
		return date;
	}

	public static Date parseGermanDate(String datum) {
		// Pattern of day, month and four-digit year separated by dots.
		return parseDate(datum, "dd.MM.yyyy");
	}

	public static String formatDate(Date datum, String muster) {
		return formatDateWithLocale(datum, muster, (Locale) null, (Calendar) null);
	}

	public static String formatDateWithLocale(Date datum, String muster,
				Locale locale, Calendar calendar) {
	
		// A null date formats to null rather than throwing.
		if (datum == null)
			return null;
	
		DateFormat format = new SimpleDateFormat(
				muster,
				locale == null ? Locale.getDefault() : locale);
		if (calendar != null) {
			format.setCalendar(calendar);
		}
		return format.format(datum);
	}

	public static String formatYear(Date datum) {
		return formatDate(datum, "yyyy");
	}
}
