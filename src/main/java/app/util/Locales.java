package app.util;

import java.util.Locale;

/**
 * Zentrale Konstanten für Locales.
 * 
 */
public final class Locales {
	
	/**
	 * Alias for the JDK constant, so callers take their locales from one place.
	 */
	public static final Locale ENGLISH = Locale.ENGLISH;
}
