/*
 * Builds two 256-entry tables once, at class load, that map each value 0–255 to its lower-case and
 * upper-case byte, so each getter converts with a single array lookup.
 */
package de.jallefen.net.mina.util;

public class CharUtil {

	static final byte[] sLowerCodebase;
	static final byte[] sUpperCodebase;
	
	static {
		sLowerCodebase = new byte[256];
		for ( int i = 0; i < 256; ++i ) {
			String tS = String.valueOf((char) i );
			sLowerCodebase[i] = tS.toLowerCase().getBytes()[0];
		}
		sUpperCodebase = new byte[256];
		for ( int i = 0; i < 256; ++i ) {
			String tS = String.valueOf((char) i );
			sUpperCodebase[i] = tS.toUpperCase().getBytes()[0];
		}
	}
	
	public static final byte getLowerByte( byte c ) {
		// Masking with 0xff turns a negative byte such as -1 into index 255.
		return sLowerCodebase[0xff & c];
	}
	
	public static final char getLowerChar( char c ) {
		return (char) sLowerCodebase[0xff & c];
	}

	public static final byte getUpperByte( byte c ) {
		return sUpperCodebase[0xff & c];
	}

	public static final char getUpperChar( char c ) {
		return (char) sUpperCodebase[0xff & c];
	}

}
