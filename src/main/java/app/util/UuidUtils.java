package app.util;

import java.util.UUID;

/**
 * Hilfsklasse für die Erzeugung von UUIDs.
 * 
 */
public final class UuidUtils {
	
	/**
	 * A random UUID in the standard 36-character hyphenated form.
	 */
	public static String randomId() {
		return(UUID.randomUUID().toString());
	}
}
