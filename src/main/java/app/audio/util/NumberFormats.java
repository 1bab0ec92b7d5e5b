/*
 * Turns numbers into short display strings: padded decimals, ratios, frequencies or periods,
 * milliseconds or seconds, and signed integers. Each method picks its precision from the magnitude
 * of the value.
 */
package app.audio.util;

import app.util.RoundingUtils;

public final class NumberFormats {

	public static String formatDecimal(float value) {
		return formatDecimalOptionalPad(value, true);
	}

	public static String formatDecimalOptionalPad(float value, boolean zeroPad) {
		String result = "" + RoundingUtils.roundFloat(value, 1);
		// Adds only one zero, and only when the rounded text is shorter than five characters. For
		// example, "3.5" becomes "03.5".
		if (zeroPad && result.length() < 5) result = "0" + result;
		return result;
	}

	public static String formatRatio(float value) {
		String result;
		if (value >= 1) {
			result = "" + (int)RoundingUtils.roundFloat(value, 0);
		} else if (RoundingUtils.roundFloat(value, 1) == 0.5f) {
			result = "1/2";
		} else if (RoundingUtils.roundFloat(value, 2) == 0.33f) {
			result = "1/3";
		} else if (RoundingUtils.roundFloat(value, 2) == 0.25f) {
			result = "1/4";
		} else {
			result = "" + RoundingUtils.roundFloat(value, 2);
		}
		return result;
	}

	public static String formatFrequencyOrTime(float frequency) {
		// frequencies below 1 Hz are shown as their period in seconds
		String result;
		if (frequency >= 100.0f) {
			result = "" + (int)((int)(frequency * 1.0f / 1.0f + 0.5f) / 1.0f) + "Hz";
		} else if (frequency >= 10.0f) {
			result = "" + (int)((int)(frequency * 10.0f / 1.0f + 0.5f)) / 10.0f + "Hz";
		} else if (frequency >= 1.0f) {
			result = "" + (int)((int)(frequency * 100.0f / 1.0f + 0.5f)) / 100.0f + "Hz";
		} else {
			// Rounds by scaling, adding 0.5 and truncating. For example, 0.5 Hz inverts to 2, and
			// 2*100 + 0.5 = 200.5 truncates to 200, which divided by 100 prints "2.0s".
			if (frequency > 0.1f) {
				result = "" + (int)((int)((1.0f / frequency) * 100.0f / 1.0f + 0.5f)) / 100.0f + "s";
			} else if (frequency > 0.01f) {
				result = "" + (int)((int)((1.0f / frequency) * 10.0f / 1.0f + 0.5f)) / 10.0f + "s";
			} else {
				result = "" + (int)((int)((1.0f / frequency) * 1.0f / 1.0f + 0.5f) / 1.0f) + "s";
			}
		}
		return result;
	}

	public static String formatTimeMs(float value) {
		String result;
		// From 10000 up the value shows seconds with one decimal, and from 1000 up with two
		// decimals.
		if (value >= 10000.0f) {
			result = "" + RoundingUtils.roundFloat(value / 1000.0f, 1) + "s";
		} else if (value >= 1000.0f) {
			result = "" + RoundingUtils.roundFloat(value / 1000.0f, 2) + "s";
		} else if (value >= 100.0f) {
			result = "" + (int)RoundingUtils.roundFloat(value, 0) + "ms";
		} else if (value >= 10.0f) {
			result = "" + RoundingUtils.roundFloat(value, 1) + "ms";
		} else {
			result = "" + RoundingUtils.roundFloat(value, 2) + "ms";
		}
		return result;
	}

	public static String formatSigned(int value) {
		// Zero and negatives get no added sign, and a negative keeps the minus from the int
		// itself.
		return (value > 0 ? "+" : "") + value;
	}

}
