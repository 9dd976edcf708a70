/*
 * Holds a search pattern as bytes together with its Boyer-Moore tables. The constructor fills
 * those tables once through PatternSearch, so later searches reuse them.
 */
package de.jallefen.plugins.console.util;

public class Pattern 
{
	static final int ALPHABET_SIZE = 256;
	public final byte [] mPattern;
	public final int mLength;
	public final int [] mOcc;
	public final int [] mF;
	public final int [] mS;
	public Pattern (final String pPattern) 
	{
		// getBytes uses the platform default charset, so the bytes that get matched depend on it.
		this.mPattern = pPattern.getBytes();
		this.mLength = mPattern.length;
		this.mOcc = new int [ALPHABET_SIZE];
		this.mF = new int [mPattern.length+1];
		this.mS = new int [mPattern.length+1];
		PatternSearch.BoyerMoorePreprocess(this);
	}
	public boolean equals(final Pattern pPattern)
	{
		if (this == pPattern) return true;
		int count = this.mPattern.length;
		if (count == pPattern.mPattern.length)
		{
			while (count-- != 0) 
				if (this.mPattern[count] != 
					pPattern.mPattern[count]) 
					return false;
			return true;
		}
		return false;
		
	}
	public String toString()
	{
		return new String(this.mPattern);
	}
}
