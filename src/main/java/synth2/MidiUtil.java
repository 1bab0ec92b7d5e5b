package synth2;

/**
 * MIDI note helpers for instrument files.
 */
public final class MidiUtil {
	private static final int[] SEMITONES = {9, 11, 0, 2, 4, 5, 7}; // a b c d e f g

	private MidiUtil() {
	}

	/**
	 * Note name to MIDI number, middle C being "c4" = 60: a letter a-g, an optional '#' or 'b',
	 * then the octave from -1 to 9, e.g. "c#4" = 61, "db4" = 61, "a-1" = 9. Throws
	 * IllegalArgumentException for any other text or a note outside 0..127.
	 */
	public static int noteNameToNumber(String name) {
		String s = name.trim().toLowerCase(java.util.Locale.ENGLISH);
		if (s.length() < 2 || s.charAt(0) < 'a' || s.charAt(0) > 'g') {
			throw new IllegalArgumentException("Not a note name: " + name);
		}
		int note = SEMITONES[s.charAt(0) - 'a'];
		int i = 1;
		if (s.charAt(1) == '#') {
			note++;
			i++;
		} else if (s.charAt(1) == 'b' && s.length() > 2) {
			note--;
			i++;
		}
		int number = note + (Integer.parseInt(s.substring(i)) + 1) * 12;
		if (number < 0 || number > 127) {
			throw new IllegalArgumentException("Note out of range: " + name);
		}
		return number;
	}
}
