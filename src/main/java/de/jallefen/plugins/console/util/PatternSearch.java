/*
 * Finds the first position of a byte pattern in a byte array. The Boyer-Moore searches compare
 * right to left and shift by the larger of two distances: a bad-character distance from occ and a
 * good-suffix distance from s. BoyerMoorePreprocess builds these tables in a fixed order, occ
 * first, then f and s in BoyerMoorePreprocess1, then the remaining s entries in
 * BoyerMoorePreprocess2. The brute-force variants ignore the tables and compare only the first
 * one, two or three bytes, each normalized through CharUtil.getLowerByte.
 */
package de.jallefen.plugins.console.util;

import de.jallefen.net.mina.util.CharUtil;

/**
 * pattern match algorithms to find a pattern in a text
 * in a text a pattern lives
 * 0              m    (m = pattern length)
 * |              |
 * |pattern       |
 * |--------------|
 * ----------------- text ---------------------------
 *                 |
 *                 shift
 * 
 *
 */
public class PatternSearch 
{

    //----------------------- BoyerMoore -------------------------------	
    /**
	 * answers position of pPattern in pText
	 * @param pPattern
	 * @param pText
	 * @return
	 */
	public static final int BoyerMooreSearch(final byte [] pPattern, final byte [] pText, final int [] occ, final int [] s) 
	{
	    int i;
	    int j;
	    int d;
	    int lowBound = 0;   /* low bound for j */

	    /* searching from end of pattern */
	    i = 0;
	    j = pPattern.length-1;
	    // i is the text offset of the pattern's start; a pattern longer than the text makes the
	    // bound negative, so -1 is returned at once.
	    while (i <= pText.length - pPattern.length) 
	    {
	        /* match right-to-left */
	        for (; j >= lowBound && pPattern[j] == 
	        	pText[i+j]; j--)
	            ;

	        if (j < lowBound)
	            return i;      /* pattern found */

	        /* calc Boyer-Moore shift */
	        d = s[j+1];
	        if (d > j) 
	        {                        /* set new low bound for j */
	            lowBound = pPattern.length-d;
	        } 
	        else
	            lowBound = 0;
	        // The bad-character shift j - occ[b] aligns the last pattern occurrence of the
	        // mismatched text byte b under it; a mismatch at j=4 on a byte absent from the pattern
	        // gives 4-(-1)=5, and & 0xFF turns the signed byte into an index 0..255.
	        i += Math.max(j-occ[pText[i+j] & 0xFF],d);
	        j = pPattern.length-1;
	    }
	    return -1;    /* no match */
	}
	public static final int BoyerMooreSearch(final Pattern pPattern, final byte [] pText) 
	{
		return BoyerMooreSearch(pPattern,pText,0);
	}

	public static final int BoyerMooreSearch(
		final Pattern pPattern, 
		final byte [] pText,
		final int pPos) 
	{
		return BoyerMooreSearch(pPattern,pText,pPos,pText.length);
	}	
	/**
	 * pLen is an exclusive end, so a match is reported only if it ends at or before pLen, and the
	 * result is an absolute offset into pText; an empty pattern returns pPos whenever pPos <=
	 * pLen.
	 */
	public static final int BoyerMooreSearch(
		final Pattern pPattern, 
		final byte [] pText,
		final int pPos, 
		final int pLen) 
	{
	    int i;
	    int j;
	    int d;
	    int lowBound = 0;   /* low bound for j */

	    /* searching from end of pattern */
	    i = pPos;
	    j = pPattern.mPattern.length-1;
	    final int tLen = pPattern.mPattern.length;
	    final int [] tS = pPattern.mS;
	    final int [] tO = pPattern.mOcc;
	    while (i <= pLen - tLen)
	    {
	        /* match right-to-left */
	        for (; 	j >= lowBound && pPattern.mPattern[j] == 
	        		pText[i+j]; j--)
	            ;

	        if (j < lowBound)
	            return i;      /* pattern found */

	        /* calc Boyer-Moore shift */
	        d = tS[j+1];
	        // When the good-suffix shift d exceeds the mismatch index j, the next attempt stops
	        // comparing once j drops below tLen-d instead of running down to 0; otherwise the full
	        // comparison is used again.
	        if (d > j) 
	        {                        /* set new low bound for j */
	            lowBound = tLen-d;
	        } 
	        else
	            lowBound = 0;
	        i += Math.max(j-tO[pText[i+j] & 0xFF],d);
	        j = tLen-1;
	    }
	    return -1;    /* no match */
	}	
	/**
	 * occ needs 256 entries, f and s need pattern length + 1, and s must start all zero because
	 * BoyerMoorePreprocess1 only writes entries that are still 0.
	 */
	public static final void BoyerMoorePreprocess
		(final byte [] pPattern, final int [] occ, final int [] f, final int [] s) 
	{
		BoyerMooreInitOcc8bit(pPattern,occ);
		BoyerMoorePreprocess1(pPattern,f,s);
		BoyerMoorePreprocess2(pPattern,f,s);
	}
	public static final void BoyerMoorePreprocess(final Pattern pPattern) 
	{
		BoyerMooreInitOcc8bit(pPattern.mPattern,pPattern.mOcc);
		BoyerMoorePreprocess1(pPattern.mPattern,pPattern.mF,pPattern.mS);
		BoyerMoorePreprocess2(pPattern.mPattern,pPattern.mF,pPattern.mS);
	}

   /**
    * inits Occ for 8bit ASCII
    * @param pPattern
    * @param occ
    */
   private static final void BoyerMooreInitOcc8bit(final byte[] pPattern, final int[] occ) 
   {
        int j;

        // occ[b] ends as the last index of byte b in the pattern, or -1 if absent; for "abcab"
        // occ['a']=3, occ['b']=4, occ['c']=2.
        for (j = 0; j < Pattern.ALPHABET_SIZE; j++)
            occ[j] = -1;
        for (j = 0; j < pPattern.length; j++)
            occ[pPattern[j] & 0xFF] = j;
    }

   /**
    * f[i] is the start of the widest border of the suffix starting at i, with f[m]=m+1 as a
    * sentinel, and each failed border extension sets an unset s[j] to j-i; for "abab" this gives
    * f=[2,3,4,4,5] and s=[0,0,0,0,1].
    */
   private static final void BoyerMoorePreprocess1
   	(final byte [] pPattern, final int [] f, final int [] s) 
   {
       int i;
       int j;

       i = pPattern.length;
       j = pPattern.length+1;
       f[i] = j;
       while (i > 0) 
       {
           while (j <= pPattern.length && pPattern[i-1] != pPattern[j-1]) 
           {
               if (s[j]==0) s[j] = j-i;
               j = f[j];
           }
           i--; j--;
           f[i] = j;
       }
   }

   /**
    * Fills each s entry still 0 with the start of the whole pattern's widest border, moving to the
    * next narrower border once i reaches it; for "abab" s becomes [2,2,2,4,1], so a full match
    * shifts by 2.
    */
   private static final void BoyerMoorePreprocess2
   	(final byte [] pPattern, final int [] f, final int [] s) 
   {
       int i;
       int j;

       j = f[0];
       for (i = 0; i <= pPattern.length; i++) 
       {
           if (s[i]==0) s[i] = j;
           if (i == j) j = f[j];
       }
   }

   //-----------------------------------------------------------------

   //----------------------- BruteForce ------------------------------
   public static final int BruteForceSearch1 (final Pattern pPattern, final byte [] pText)
   {
       final int tLen = pText.length;
       final byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);

       for (int i = 0; i < tLen; ++i)
           if (CharUtil.getLowerByte(pText[i]) == tPat1) return i;
       return -1;
   }
   public static final int BruteForceSearch2 (final Pattern pPattern, final byte [] pText)
   {
       final int tLen = pText.length;

       if (tLen < 2) return -1;

       byte tByte1;
       byte tByte2 = CharUtil.getLowerByte(pText[0]);
       final byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);
       final byte tPat2 = CharUtil.getLowerByte(pPattern.mPattern[1]);

       // i reads the second byte of each window while j is its start, and the bytes slide so each
       // text byte is normalized once; the pattern needs at least 2 bytes.
       for (int i = 1,j=0; i < tLen; ++i,++j)
       {
           tByte1 = tByte2;
           tByte2 = CharUtil.getLowerByte(pText[i]);
           if (tByte1 == tPat1 && tByte2 == tPat2) return j;
       }
       return -1;
   }
   public static final int BruteForceSearch3 (final Pattern pPattern, final byte [] pText)
   {
       final int tLen = pText.length;

       if (tLen < 3) return -1;

       byte tByte1;
       byte tByte2 = CharUtil.getLowerByte(pText[0]);
       byte tByte3 = CharUtil.getLowerByte(pText[1]);
       final byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);
       final byte tPat2 = CharUtil.getLowerByte(pPattern.mPattern[1]);
       final byte tPat3 = CharUtil.getLowerByte(pPattern.mPattern[2]);

       // Same sliding window over three bytes; a match on text bytes 5, 6 and 7 returns 5.
       for (int i = 2,j=0; i < tLen; ++i,++j)
       {
           tByte1 = tByte2;
           tByte2 = tByte3;
           tByte3 = CharUtil.getLowerByte(pText[i]);
           if (tByte1 == tPat1 && tByte2 == tPat2 && tByte3 == tPat3) return j;
       }
       return -1;
   }

   //------------------------------------------------------
}
