package de.jallefen.net.mina.util;

/**
 * Representation of a string pattern.
 *  
 */
public class Pattern {


	// - Class data ----------------------------------------------

	/** Alphabet size */
	static final int ALPHABET_SIZE = 256;


	// - Property data members -----------------------------------

	/** Pattern representation */
	public final byte[] mPattern;
	/** Pattern length */
	public final int mLength;			
	/** Occurrence table */
	public final int[] mOcc;			
	/** Good suffix table, part 1 */
	public final int[] mF;							
	/** Good suffix table, part 2 */
	public final int[] mS;			


	// - Construction --------------------------------------------

	/**
	 * Create new pattern using a specific pattern string.
	 * 
	 * @param pPattern			Pattern string.
	 */
	public Pattern(String pPattern) {
		// Uses the default charset, so mLength counts bytes, which can exceed the String length
		// for non-ASCII text.
		mPattern = pPattern.getBytes();
		mLength = mPattern.length;
		// One occurrence slot per possible byte value. Both suffix tables hold mLength + 1
		// entries.
		mOcc = new int[ALPHABET_SIZE];		
		mF = new int[mPattern.length + 1];			
		mS = new int[mPattern.length + 1];			
		// Must stay last, because the call receives this and the arrays above have to exist by
		// then.
		PatternSearch.BoyerMoorePreprocess(this);
	}


	/**
	 * Comparator providing comparison with another pattern instance.
	 * 
	 * @param tPattern			Reference to pattern.
	 * @return					<code>true</code> if both pattern represent the same string.
	 */
	public boolean equals(Pattern tPattern) {
		if (this == tPattern)
			return true;
		// Compares the bytes from the last one down. A null argument throws NullPointerException.
		int tCount = mPattern.length;
		if (tCount == tPattern.mPattern.length) {
			while (tCount-- != 0) {
				if (mPattern[tCount] != tPattern.mPattern[tCount])
					return (false);
			}
			return (true);
		}
		else
			return (false);
	}


	/**
	 * Debugging printout for this pattern.
	 * @return				String representation.
	 */
	@Override
	public String toString() {
		return (new String(mPattern));
	}

}
