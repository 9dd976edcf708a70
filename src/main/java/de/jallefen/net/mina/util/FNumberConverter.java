/*
 * Parses decimal numbers straight from char or byte arrays without building a String. Each method
 * reads one optional leading '+' or '-', then digits, and throws FInvalidFormatException on any
 * other character. The double parsers add whole digits into r and, after a single '.', add each
 * fraction digit times a shrinking place value p into f. The integer parsers accumulate in a long
 * and then reject results outside the target type's range. The one-argument byte[] variants
 * delegate to the ranged ones over the whole array, with pEnd exclusive.
 */
package de.jallefen.net.mina.util;

// TODO What about locales?
/**
 * Parser for numbers.
 * 
 */
public class FNumberConverter {


	// - Construction --------------------------
	private FNumberConverter() {
		// nothing to do
	}


	/**
	 * Unlike the byte[] variants, an empty array fails with NullPointerException rather than
	 * FInvalidFormatException. Example: "-12.5" gives sign -1, r = 12 and f = 0.5, so the result
	 * is -12.5; a lone "." yields 0.0 and a lone "-" yields -0.0.
	 */
	public final static double getDouble(char[] pValue) throws NullPointerException, FInvalidFormatException {
		if ((pValue == null) || (pValue.length == 0))
			throw new NullPointerException();
		int i = 0;
		int tSign = 1;
		double r = 0.0;
		double f = 0.0;
		double p = 1.0;
		// state becomes 1 once a '.' is seen; that ends the whole-number loop and starts the
		// fraction loop, and it never returns to 0.
		int state = 0;
		if (pValue[0] == '-') {
			tSign = -1;
			i++;
		}
		else if (pValue[0] == '+')
			++i;
		// Each whole digit shifts r one decimal place: "123" runs 1, 12, 123.
		while (i < pValue.length) {
			switch (pValue[i++]) {
				case '0': {
					r *= 10;
					break;
				}
				case '1': {
					r = (r * 10) + 1;
					break;
				}
				case '2': {
					r = (r * 10) + 2;
					break;
				}
				case '3': {
					r = (r * 10) + 3;
					break;
				}
				case '4': {
					r = (r * 10) + 4;
					break;
				}
				case '5': {
					r = (r * 10) + 5;
					break;
				}
				case '6': {
					r = (r * 10) + 6;
					break;
				}
				case '7': {
					r = (r * 10) + 7;
					break;
				}
				case '8': {
					r = (r * 10) + 8;
					break;
				}
				case '9': {
					r = (r * 10) + 9;
					break;
				}
				case '.': {
					state = 1;
					break;
				}
				default: {
					throw new FInvalidFormatException("Parameter is not an float.");
				}
			}
			// Leaving here keeps the '.' from being handled twice; a second '.' later falls to the
			// fraction switch's default and throws.
			if (state == 1)
				break;
		}
		// The fraction loop runs only after a '.'; input without one returns r alone.
		if (state == 1)
			while (i < pValue.length) {
				// p is divided before the digit is read, so the first fraction digit weighs 0.1
				// and the second 0.01: ".25" gives 0.2 + 0.05.
				p /= 10.0;
				switch (pValue[i++]) {
					case '0':
						break;
					case '1':
						f += p;
						break;
					case '2':
						f += (p * 2.0);
						break;
					case '3':
						f += (p * 3.0);
						break;
					case '4':
						f += (p * 4.0);
						break;
					case '5':
						f += (p * 5.0);
						break;
					case '6':
						f += (p * 6.0);
						break;
					case '7':
						f += (p * 7.0);
						break;
					case '8':
						f += (p * 8.0);
						break;
					case '9':
						f += (p * 9.0);
						break;
					default:
						throw new FInvalidFormatException("Parameter is not an float.");
				}
			}
		// The sign is applied once to the sum of both parts, so "-0.5" returns -0.5.
		return ((tSign * (r + f)));
	}


	/**
	 * pValue.length is read before any null check, so a null array raises the JVM's
	 * NullPointerException here.
	 */
	public final static double getDouble(byte[] pValue) throws NullPointerException, FInvalidFormatException {
		return getDouble(pValue, 0, pValue.length);
	}


	/**
	 * Parses pValue[pStart..pEnd) with pEnd exclusive; a sign is accepted only at pStart, and
	 * equal bounds throw FInvalidFormatException. Example: the bytes "3.5" with pStart 0 and pEnd
	 * 3 give r = 3 and f = 0.5, so the result is 3.5.
	 */
	public final static double getDouble(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		if (pValue == null) 
			throw new NullPointerException();
		if (pStart == pEnd)
			throw new FInvalidFormatException("Invalid number format: Parameter start and stop marks are equal.");
		int i = pStart;
		int tSign = 1;
		double r = 0.0;
		double f = 0.0;
		double p = 1.0;
		int state = 0;
		if ((char) pValue[i] == '-') {
			tSign = -1;
			i++;
		}
		else if ((char) pValue[i] == '+')
			++i;
		while (i < pEnd) {
			// A negative byte casts to a char of 0xFF80 or above, which matches no case and so
			// throws.
			switch ((char) pValue[i++]) {
				case '0': {
					r *= 10;
					break;
				}
				case '1': {
					r = (r * 10) + 1;
					break;
				}
				case '2': {
					r = (r * 10) + 2;
					break;
				}
				case '3': {
					r = (r * 10) + 3;
					break;
				}
				case '4': {
					r = (r * 10) + 4;
					break;
				}
				case '5': {
					r = (r * 10) + 5;
					break;
				}
				case '6': {
					r = (r * 10) + 6;
					break;
				}
				case '7': {
					r = (r * 10) + 7;
					break;
				}
				case '8': {
					r = (r * 10) + 8;
					break;
				}
				case '9': {
					r = (r * 10) + 9;
					break;
				}
				case '.': {
					state = 1;
					break;
				}
				default: {
					throw new FInvalidFormatException("Invalid number format: Only '+', '-', '.' and numbers are allowed.");
				}
			}
			if (state == 1)
				break;
		}
		// Fraction digits run up to pEnd; any other character, including a second '.', throws.
		if (state == 1)
			while (i < pEnd) {
				p /= 10.0;
				switch ((char) pValue[i++]) {
					case '0':
						break;
					case '1':
						f += p;
						break;
					case '2':
						f += (p * 2.0);
						break;
					case '3':
						f += (p * 3.0);
						break;
					case '4':
						f += (p * 4.0);
						break;
					case '5':
						f += (p * 5.0);
						break;
					case '6':
						f += (p * 6.0);
						break;
					case '7':
						f += (p * 7.0);
						break;
					case '8':
						f += (p * 8.0);
						break;
					case '9':
						f += (p * 9.0);
						break;
					default:
						throw new FInvalidFormatException("Invalid number format: Only '+', '-', '.' and numbers are allowed.");
				}
			}
		return (tSign * (r + f));
	}


	public final static float getFloat(byte[] pValue) throws NullPointerException, FInvalidFormatException {
		return getFloat(pValue, 0, pValue.length);
	}


	/**
	 * The parsed double must lie within the int range even though a float can hold larger
	 * magnitudes: "3000000000" throws, while "1.5" returns 1.5f.
	 */
	public final static float getFloat(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		final double tValue = getDouble( pValue , pStart , pEnd );
		// accepted range is the int range
		if ((tValue < Integer.MIN_VALUE) || (tValue > Integer.MAX_VALUE))
			throw new FInvalidFormatException("Value out of range: [" + tValue + "]");
		// The narrowing cast rounds to float's 24-bit significand, so "16777217" comes back as
		// 16777216.
		return (( float ) tValue);

	}


	public final static int getInteger(byte[] pValue) throws NullPointerException, FInvalidFormatException {
		return getInteger(pValue, 0, pValue.length);
	}


	/**
	 * Only '+', '-' and digits are accepted, so "1.0" throws, and a lone sign returns 0. Digits
	 * build up in a long, so a value just past the int limits is still caught by the range test.
	 */
	public final static int getInteger(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		if (pValue == null) 
			throw new NullPointerException();
		if (pStart == pEnd)
			throw new FInvalidFormatException("Invalid number format: Parameter start and stop marks are equal.");
		int i = pStart;
		long r = 0L;
		int tSign = 1;
		if ((char) pValue[i] == '-') {
			tSign = -1;
			i++;
		}
		else if ((char) pValue[i] == '+')
			++i;
		while (i < pEnd) {
			switch ((char) pValue[i++]) {
				case '0': {
					r *= 10L;
					break;
				}
				case '1': {
					r = (r * 10L) + 1L;
					break;
				}
				case '2': {
					r = (r * 10L) + 2L;
					break;
				}
				case '3': {
					r = (r * 10L) + 3L;
					break;
				}
				case '4': {
					r = (r * 10L) + 4L;
					break;
				}
				case '5': {
					r = (r * 10L) + 5L;
					break;
				}
				case '6': {
					r = (r * 10L) + 6L;
					break;
				}
				case '7': {
					r = (r * 10L) + 7L;
					break;
				}
				case '8': {
					r = (r * 10L) + 8L;
					break;
				}
				case '9': {
					r = (r * 10L) + 9L;
					break;
				}
				default: {
					throw new FInvalidFormatException("Invalid number format: Only '+', '-' and numbers are allowed.");
				}
			}
		}
		// The sign is applied before the range test, which lets the asymmetric minimum through:
		// "-2147483648" passes, while "2147483648" throws.
		r = (tSign * r);
		if (r < Integer.MIN_VALUE || r > Integer.MAX_VALUE)
			throw new FInvalidFormatException("Value out of range: [" + r + "]");
		return ((int) r);
	}


	/**
	 * Uses the same digit scan as getInteger over pValue[pStart..pEnd) and returns the long result
	 * directly.
	 */
	public final static long getLong(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		if (pValue == null) 
			throw new NullPointerException();
		if (pStart == pEnd)
			throw new FInvalidFormatException("Invalid number format: Parameter start and stop marks are equal.");
		int i = pStart;
		long r = 0L;
		int tSign = 1;
		if ((char) pValue[i] == '-') {
			tSign = -1;
			i++;
		}
		else if ((char) pValue[i] == '+')
			++i;
		while (i < pEnd) {
			switch ((char) pValue[i++]) {
				case '0': {
					r *= 10L;
					break;
				}
				case '1': {
					r = (r * 10L) + 1L;
					break;
				}
				case '2': {
					r = (r * 10L) + 2L;
					break;
				}
				case '3': {
					r = (r * 10L) + 3L;
					break;
				}
				case '4': {
					r = (r * 10L) + 4L;
					break;
				}
				case '5': {
					r = (r * 10L) + 5L;
					break;
				}
				case '6': {
					r = (r * 10L) + 6L;
					break;
				}
				case '7': {
					r = (r * 10L) + 7L;
					break;
				}
				case '8': {
					r = (r * 10L) + 8L;
					break;
				}
				case '9': {
					r = (r * 10L) + 9L;
					break;
				}
				default: {
					throw new FInvalidFormatException("Invalid number format: Only '+', '-' and numbers are allowed.");
				}
			}
		}
		r = (tSign * r);
		if (r < Long.MIN_VALUE || r > Long.MAX_VALUE)
			throw new FInvalidFormatException("Value out of range: [" + r + "]");
		return (r);
	}


	public final static byte getByte(byte[] pValue) throws NullPointerException, FInvalidFormatException {
		return getByte(pValue, 0, pValue.length);
	}


	/**
	 * Uses the same scan as getInteger, with the result limited to -128..127: "-128" returns -128,
	 * while "128" throws.
	 */
	public final static byte getByte(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		if (pValue == null)
			throw new NullPointerException();
		if (pStart == pEnd)
			throw new FInvalidFormatException("Invalid number format: Parameter start and stop marks are equal.");
		int i = pStart;
		long r = 0L;
		int tSign = 1;
		if ((char) pValue[i] == '-') {
			tSign = -1;
			i++;
		} else if ((char) pValue[i] == '+')
			++i;
		while (i < pEnd) {
			switch ((char) pValue[i++]) {
				case '0': {
					r *= 10L;
					break;
				}
				case '1': {
					r = (r * 10L) + 1L;
					break;
				}
				case '2': {
					r = (r * 10L) + 2L;
					break;
				}
				case '3': {
					r = (r * 10L) + 3L;
					break;
				}
				case '4': {
					r = (r * 10L) + 4L;
					break;
				}
				case '5': {
					r = (r * 10L) + 5L;
					break;
				}
				case '6': {
					r = (r * 10L) + 6L;
					break;
				}
				case '7': {
					r = (r * 10L) + 7L;
					break;
				}
				case '8': {
					r = (r * 10L) + 8L;
					break;
				}
				case '9': {
					r = (r * 10L) + 9L;
					break;
				}
				default: {
					throw new FInvalidFormatException("Invalid number format: Only '+', '-' and numbers are allowed.");
				}
			}
		}
		r = (tSign * r);
		if (r < Byte.MIN_VALUE || r > Byte.MAX_VALUE)
			throw new FInvalidFormatException("Value out of range: [" + r + "]");
		return ((byte) r);
	}


	public final static short getShort(byte[] pValue) throws NullPointerException, FInvalidFormatException {
		return getShort(pValue, 0, pValue.length);
	}


	/**
	 * Uses the same scan, with the result limited to -32768..32767, so "40000" throws
	 * FInvalidFormatException.
	 */
	public final static short getShort(byte[] pValue, int pStart, int pEnd) throws NullPointerException, FInvalidFormatException {
		if (pValue == null)
			throw new NullPointerException();
		if (pStart == pEnd)
			throw new FInvalidFormatException("Invalid number format: Parameter start and stop marks are equal.");
		int i = pStart;
		long r = 0L;
		int tSign = 1;
		if ((char) pValue[i] == '-') {
			tSign = -1;
			i++;
		} else if ((char) pValue[i] == '+')
			++i;
		while (i < pEnd) {
			switch ((char) pValue[i++]) {
				case '0': {
					r *= 10L;
					break;
				}
				case '1': {
					r = (r * 10L) + 1L;
					break;
				}
				case '2': {
					r = (r * 10L) + 2L;
					break;
				}
				case '3': {
					r = (r * 10L) + 3L;
					break;
				}
				case '4': {
					r = (r * 10L) + 4L;
					break;
				}
				case '5': {
					r = (r * 10L) + 5L;
					break;
				}
				case '6': {
					r = (r * 10L) + 6L;
					break;
				}
				case '7': {
					r = (r * 10L) + 7L;
					break;
				}
				case '8': {
					r = (r * 10L) + 8L;
					break;
				}
				case '9': {
					r = (r * 10L) + 9L;
					break;
				}
				default: {
					throw new FInvalidFormatException("Invalid number format: Only '+', '-' and numbers are allowed.");
				}
			}
		}
		r = (tSign * r);
		if (r < Short.MIN_VALUE || r > Short.MAX_VALUE)
			throw new FInvalidFormatException("Value out of range: [" + r + "]");
		return ((short) r);
	}

}
