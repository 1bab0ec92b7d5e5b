/*
 * Rounds doubles and floats to a given number of decimal places. It scales by a power of ten,
 * rounds to the nearest whole number and scales back.
 */
package app.util;

/**
 * Utility functions for rounding numbers.
 */
final public class RoundingUtils {
	
	
	public static double roundDouble(double n, int nachkomma) {
		
		StringBuffer base;
		double factor;
		
		base = new StringBuffer("1");
		for (int i = 0; i < nachkomma; i++)
			base.append("0");
		factor = Double.parseDouble(base.toString());
		return(Math.round(n * factor)/factor);
	}


	public static float roundFloat(float n, int nachkomma) {
		
		int prefactor;
		float factor;
		
		prefactor = 1;
		for (int i = 0; i < nachkomma; i++)
			prefactor *= 10;
		factor = (float) prefactor;
		return(Math.round(n * factor)/factor);
	}
}
