/*
 * Copies int arrays and compares them element by element.
 */
package app.util;

/**
 * Utilities für Arrays.
 *
 */
public final class ArrayUtils {
	
	public static int[]	copyArray(int[] original) {
		int[] entries = new int[original.length];
		System.arraycopy(original, 0, entries, 0, original.length);	
		return entries;
	}
	
	/**
	 * Walks only the indices of values, so entries of extValues beyond that length do not affect
	 * the result.
	 */
	public static boolean arraysEqual(int[] values, int[] extValues) {
		
		for (int ix = 0; ix < values.length; ix++) {
			if (values[ix] != extValues[ix]) {
				return(false);
			}
		}
		return(true);
	}
}
