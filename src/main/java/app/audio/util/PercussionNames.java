package app.audio.util;

public final class PercussionNames {

	// format custom percussion name
	public static String formatCustomPercussionName(int trackNumber) {
		return formatRangeLabel(trackNumber) + " : Custom Percussion (NON-GM)";
	}

	public static String formatTrackLabel(int trackNumber) {
		// 0 >>> T01 / 10 >>> T11 / 15 >>> T16
		return "T" + formatTwoDigitNumber(trackNumber);
	}

	public static String formatRangeLabel(int trackNumber) {
		// 0 >>> T01-T00 / 10 >>> T01-T10 / 15 >>> T01-T15
		return formatTrackLabel(0) + "-" + formatTrackLabel(trackNumber - 1);
	}

	public static String formatTwoDigitNumber(int trackNumber) {
		// Converts 0-based to 1-based and pads results below 10, so 8 gives "09" and 9 gives "10".
		return (trackNumber < 9 ? "0" : "") + (trackNumber + 1);
	}

	// format GM percussion name
	public static String formatGmRangeLabel(int trackNumber) {
		// 0 >>> T01-T00 / 10 >>> T01-T10 / 15 >>> T01-T15
		return formatRangeLabel(trackNumber) + " : GM Percussion";
	}

	// format VT percussion name
	public static String formatVtPercussionLabel(int trackNumber) {
		// 0 >>> VT01 : GM Percussion / 10 >>> VT11 : GM Percussion / 15 >>> VT16 : GM Percussion
		return formatVtLabel(trackNumber) + " : GM Percussion";
	}

	/**
	 * Only four groups exist. Any other index, negative or from the fifth bank on, yields null.
	 */
	public static String getLetterGroup(int index) {
		String letterGroup;
		switch(index) {
		case 0:		letterGroup = "A"; break;
		case 1:		letterGroup = "B"; break;
		case 2:		letterGroup = "C"; break;
		case 3:		letterGroup = "D"; break;
		default:	letterGroup = null; break;
		}
		return letterGroup;
	}

	// format pattern
	public static String formatPatternLabel(int indexWithinBank, int patternsPerBank) {
		if (patternsPerBank <= 0) {
			throw new RuntimeException("ERROR: Invalid Pattern Bank Size : " + patternsPerBank + "!");
		}
		// numbers: 1 - (<number of patterns per bank>) >>> "A-01 - A-10" (patternsPerBank = 10)
		return getLetterGroup(indexWithinBank / patternsPerBank) + "-" + formatTwoDigitNumber(indexWithinBank % patternsPerBank);
	}

	public static String formatPatternShortLabel(int indexWithinBank, int patternsPerBank) {
		if (patternsPerBank <= 0) {
			throw new RuntimeException("ERROR: Invalid Pattern Bank Size : " + patternsPerBank + "!");
		}
		// numbers: 1 - (<number of patterns per bank>) >>> "A1 - A10" (patternsPerBank = 10)
		return getLetterGroup(indexWithinBank / patternsPerBank) + (indexWithinBank % patternsPerBank + 1);
	}

    public static String formatVtLabel(int bankNumber) {
        // VT01 format (two digit number format - if needed)
        return "VT" + formatTwoDigitNumber(bankNumber);
    }

}
