package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal Rounder
 *
 */
public final class DecimalRounding {
	
	/**
	 * HALF_UP (commercial rounding) is shared by divide and roundToStep.
	 */
	private static final RoundingMode roundingMode = RoundingMode.HALF_UP;
	
	/**
	 * Vorgabewert für kaufmännisch gerundete 5 Cent.
	 */
	public final static BigDecimal FIVE_CENTS = new BigDecimal("0.05");
	
	
	/**
	 * Vorgabewert für kaufmännisch gerundeten 1 Cent.
	 */
	public final static BigDecimal ONE_CENT = new BigDecimal("0.01");
	
	/** Der Wert 100. */
	private final static BigDecimal HUNDRED = new BigDecimal("100");
	
	
	/**
	 * Strips trailing fraction zeros but keeps a negative scale, so 1E+3 stays 1E+3.
	 */
	public static BigDecimal normalize(BigDecimal n) {
		
		return(normalizeScale(n, false));
	}
	
	
	/**
	 * Entfernen von trailing Zeroes in einem BigDecimal Zahlenwert.
	 * 
	 * @param n der normalizierte BigDecimal.
	 * @param asInts Wenn <code>true</code> wird eine negative Skalierung auf 0 gesetzt.
	 * @return Normalisierter BigDecimal.
	 */
	public static BigDecimal normalizeScale(BigDecimal n, boolean asInts) {
		
		String s;
		
		if (n == null)
			return(null);
		else{
			// Works on the string form: 1.2300 becomes "1.23", and 2.00 becomes "2.", which
			// BigDecimal parses as 2 with scale 0.
			if (n.scale() > 0) {
				s = n.toPlainString();
				while (s.endsWith("0")) {
					s = s.substring(0, s.length() - 1);
				}
				n = new BigDecimal(s);
			}
			else if (n.scale() < 0 && asInts) {
				// Raising a negative scale to 0 is exact, e.g. 1E+3 becomes 1000, so no rounding
				// mode is needed.
				n = n.setScale(0);
			}
			return(n);
		}
	}
	
	
	/**
	 * Bestimmen der Zehner-Potenz in Abhängigkeit des Exponenten aus der uebergebenen Dimension.
	 * 
	 * @param  int dimension Exponent.
	 * @return Positive Dimension: Zehner-Potenz als Bruchteil; Negative Dimension: Zehner-Potenz als Grundzahl; Dimension = 0: BigDecimal ("1").
	 */
	private static BigDecimal powerOfTen(int dimension) {

		StringBuffer s;
		BigDecimal baseNumber;
		
		s = new StringBuffer("1");
		if (dimension > 0) {
			
			// Positiver Exponent: Bruchteil von 1
			for (int i = 0; i < dimension; i++) {
				s.append("0");
			}
			// Dimension 2 gives 1 / 100 = 0.01 after normalizing.
			baseNumber = divide(new BigDecimal("1"), new BigDecimal(s.toString()));
		}
		else if (dimension < 0) {
			
			// Negativer Exponent: Grundzahl
			for (int i = 0; i < -dimension; i++) {
				s.append("0");
			}
			// Dimension -2 gives 100.
			baseNumber = new BigDecimal(s.toString());
		}
		else if (dimension == 0) {
			
			// Kein Exponent
			baseNumber = new BigDecimal(s.toString());
		}
		else {
			baseNumber = null;
		}
		return(baseNumber);
	}
	
	
	/**
	 * Kaufmännische Rundung einer Zahl auf ein Vielfaches einer Zehnerpotenz.<br/>
	 * Dimension = 2: auf 0.01 (Cent)<br/>
	 * Dimension = 0: auf Ganzzahl<br/>
	 * Dimension = -2: auf 100<br/>
	 * usw.
	 * 
	 * @param n Zahl, die gerundet werden soll.
	 * @param int dimension Ganzzahlige Dimension.
	 * @return BigDecimal Kaufmännisch gerundeter Zahlenwert, <code>null</code> wenn n <code>null</code> ist.
	 */
	public static BigDecimal roundToMultiple(BigDecimal n, int dimension) {
		
		// Null gives null; any other n is rounded to a multiple of 10^-dimension.
		if (n == null)
			return(null);
		else
			return(roundToStep(n, powerOfTen(dimension)));
	}
	
	
	public static BigDecimal roundToStep(BigDecimal n, BigDecimal rundungsbetrag) {
		
		return(roundToStepWithMode(n, rundungsbetrag, roundingMode));
	}
	
	
	/**
	 * Rounds n / step to a whole number, then multiplies back: 1.234 with step 0.05 gives 24.68,
	 * then 25, then 1.25. n must not be null; a null step throws.
	 */
	private static BigDecimal roundToStepWithMode(BigDecimal n, BigDecimal rundungsbetrag, RoundingMode roundingMode) {
		
		if (rundungsbetrag != null) {
			return(
					normalize(
							n.divide(rundungsbetrag, 0, roundingMode)
							.multiply(rundungsbetrag)));
		}
		else {
			throw new RuntimeException("ERROR: Rundungsbetrag is null");
		}
	}
	
	
	/**
	 * Dividieren zweier Zahlwerte mit normalisierter Skalierung.
	 * 
	 * @param dividend Dividend.
	 * @param divisor Divisor.
	 * @return Normalisierter Quotient.
	 * 
	 * @throws NumberFormatException Wenn der Divisor null ist.
	 */
	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		
		// Twenty fraction digits with HALF_UP, then trailing zeros stripped, so a non-terminating
		// quotient such as 1/3 does not throw. A zero divisor still raises ArithmeticException.
		if (dividend == null) {
			return(null);
		}
		else if (divisor != null) {
			return(
					normalize(
							dividend.divide(divisor, 20, roundingMode)));
		}
		else {
			throw new NumberFormatException("ERROR: Divisor is null");
		}
	}
}
