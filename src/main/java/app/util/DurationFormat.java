package app.util;

import java.math.BigDecimal;

/**
 * Hilfsfunktionen für die Umrechnung und Formatierung von Zeitdauern.
 */
public final class DurationFormat {
	
	
	/**
	 * new BigDecimal(double) takes the exact binary value, which is rounded HALF_UP to whole
	 * milliseconds: 1.5 days gives 129600000. NaN or infinite input throws NumberFormatException.
	 */
	public static long toMillisFromDays(double days) {
		return(
				DecimalRounding.roundToMultiple(
						new BigDecimal(days * 24 * 60 * 60 * 1000), 0).longValue());
	}
	
	public static long toMillisFromHours(double hours) {
		return(
				DecimalRounding.roundToMultiple(
						new BigDecimal(hours * 60 * 60 * 1000), 0).longValue());
	}

	public static double millisToHours(double millis) {
		return millis / 1000 / 60 / 60;
	}
	public static double millisToMinutes(double millis) {
		return millis / 1000 / 60;
	}
	public static double millisToSeconds(double millis) {
		return millis / 1000;
	}

	public static long toMillisFromMinutes(double minutes) {
		return(
				DecimalRounding.roundToMultiple(
						new BigDecimal(minutes * 60 * 1000), 0).longValue());
	}

	public static long toMillisFromSeconds(double seconds) {
		return(
				DecimalRounding.roundToMultiple(
						new BigDecimal(seconds * 1000), 0).longValue());
	}

	/**
	 * Formatierung einer Dauer in Millisekunden.<br/>
	 * 
	 * Die Formatierungsvorgabe lautet:<br/>
	 * Ab 1 Stunde: h min sec<br/>
	 * Ab 1 Minute: min sec<br/>
	 * Unter 1 Minute: sec<br/>
	 */
	public static String formatDuration(long millis) {
	
		double millis_tmp, hours_tmp, minutes_tmp, seconds_tmp, seconds_buffer;
		long hours, minutes, seconds, mili_seconds;
		StringBuffer result;
		
		// Example: 3723500 ms gives 1 hour, a remainder of 123500 ms, 2 minutes, a remainder of
		// 3500 ms, 3 seconds and 500 ms, so the output is "1 h 2 min 3 sec" with hair spaces
		// before the units.
		millis_tmp = millis;
		
		// Millisekunden nach Stunden ...
		hours_tmp = millisToHours(millis_tmp);
		hours = (long) hours_tmp;
		// .. dann darin enthaltene Minuten
		minutes_tmp = millisToMinutes(toMillisFromHours(hours_tmp - hours));
		// Each remainder goes back through whole milliseconds, which removes floating-point error
		// before the next unit is truncated.
		minutes = (long) minutes_tmp;
		// ... und dann die darin enthaltenen Sekunden
		seconds_tmp = millisToSeconds(toMillisFromMinutes(minutes_tmp - minutes));
		// Seconds are truncated, not rounded: 59999 ms shows as "59 sec".
		seconds = (long) seconds_tmp;
		// ... und dann wieder die darin enthaltenen Millisekunden
		seconds_buffer = seconds_tmp - seconds;
		mili_seconds = (long) toMillisFromSeconds(seconds_buffer);		
		result = new StringBuffer();
		if (hours > 0) {
			result.append(hours)
				.append('\u200A').append('h')
				.append(' ')
				.append(minutes)
				.append('\u200A').append("min")
				.append(' ')
				.append(seconds)
				.append('\u200A').append("sec");
		}
		else {
			if (minutes > 0) {
				result.append(minutes)
					.append('\u200A').append("min")
					.append(' ')
					.append(seconds)					
					.append('\u200A').append("sec");
			}
			else {
				// Below one minute only seconds appear, so 0 to 999 ms gives "0 sec".
				result.append(seconds)
					.append('\u200A').append("sec");
			}
		}
		
		return(result.toString());
	}
	
	
	/**
	 * Formatierungsvorgabe:<br/>
	 * Ab 1 Stunde: h min sec ms<br/>
	 * Ab 1 Minute: min sec ms<br/>
	 * Unter 1 Minute: sec ms<br/>
	 * Unter 1 Sekunde: ms<br/>
	 * 
	 * @param millis Dauer in Millisekunden
	 * @return Formatierte Dauer
	 */
	public static String formatDurationWithMs(long millis) {
	
		double millis_tmp, hours_tmp, minutes_tmp, seconds_tmp, seconds_buffer;
		long hours, minutes, seconds, mili_seconds;
		StringBuffer result;
		
		millis_tmp = millis;
		
		// Millisekunden nach Stunden ...
		hours_tmp = millisToHours(millis_tmp);
		// Same split as formatDuration, with the millisecond remainder also shown.
		hours = (long) hours_tmp;
		// .. dann darin enthaltene Minuten
		minutes_tmp = millisToMinutes(toMillisFromHours(hours_tmp - hours));
		minutes = (long) minutes_tmp;
		// ... und dann die darin enthaltenen Sekunden
		seconds_tmp = millisToSeconds(toMillisFromMinutes(minutes_tmp - minutes));
		seconds = (long) seconds_tmp;
		// ... und dann wieder die darin enthaltenen Millisekunden
		seconds_buffer = seconds_tmp - seconds;
		mili_seconds = (long) toMillisFromSeconds(seconds_buffer);		
		result = new StringBuffer();
		if (hours > 0) {
			result.append(hours)
				.append('\u200A').append('h')
				.append(' ')
				.append(minutes)
				.append('\u200A').append("min")
				.append(' ')
				.append(seconds)
				.append('\u200A').append("sec")
				.append(' ')
				.append(mili_seconds)
				.append('\u200A').append("ms");
		}
		else {
			if (minutes > 0) {
				result.append(minutes)
					.append('\u200A').append("min")
					.append(' ')
					.append(seconds)					
					.append('\u200A').append("sec")
					.append(' ')
					.append(mili_seconds)
					.append('\u200A').append("ms");
			}
			else {
				if (seconds > 0) {		
					result.append(seconds)
						.append('\u200A').append("sec")
						.append(' ')
						.append(mili_seconds)
						.append('\u200A').append("ms");				
				}
				else {
					// Below one second only milliseconds appear: 999 gives "999 ms" and 0 gives "0
					// ms".
					result.append(mili_seconds)
						.append('\u200A').append("ms");				
				}
			}
		}
		
		return(result.toString());
	}
}
