package app.util;

/**
 * Formatierung von Dateigroessen
 */
public final class FileSizes {

	/**
	 * Rundung
	 * 
	 * @param float f Float
	 * @return float Float reduziert auf zwei Nachkommastellen
	 */
	private static float round(float f) {
		// Keeps two decimal places: 3.14159f becomes 314 after Math.round, then 3.14f.
		return (Math.round(f * 100) / 100f);
	}

	/**
	 * Formatierung der Bytelänge in Abhängigkeit von der Bytezahl. Ab 1024
	 * Bytes wird in Kilobyte (ganzzahlig gerundet), ab 1.048.576 Bytes in
	 * Megabyte und darüber in Gigabyte (jeweils auf zwei Nachkommastellen
	 * gerundet) angezeigt.
	 * 
	 * @param int i Bytezahl
	 * @return String Formatierte Dateilänge
	 */
	public static String formatBytes(int i) {
		// The GB threshold and the GB divisor are the same constant, so a GB value is never below
		// 1.0.
		if (i >= 1.073741824E9F) {
			// The hair space before the unit becomes a plain space again through
			// TextSpacing.toPlainSpaces.
			return String.valueOf(round(i / 1.073741824E9F))
					+ '\u200A'
					+ "GB";
		}
		if (i >= 1048576) {
			return String.valueOf(round(i / 1.048576E6F))
					+ '\u200A'
					+ "MB";
		}
		// Kilobytes are rounded to whole numbers: 1536 bytes gives "2 KB".
		if (i >= 1024) {
			return String.valueOf(Math.round(i / 1024.0f))
					+ '\u200A'
					+ "KB";
		} else {
			return String.valueOf(i)
					+ '\u200A'
					+ "B";
		}
	}
}
