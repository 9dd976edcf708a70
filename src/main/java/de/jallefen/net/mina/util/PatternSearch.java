/*
 * Finds byte patterns in byte arrays or in MINA IoBuffers. The Boyer-Moore methods use two tables:
 * a 256-entry last-occurrence table (occ) and a good-suffix shift table (s). BoyerMoorePreprocess
 * must fill both tables for a pattern before any BoyerMooreSearch call uses them. The brute-force
 * methods match only one, two or three leading pattern bytes, and they consume the buffer as they
 * read it.
 */
package de.jallefen.net.mina.util;

import org.apache.mina.core.buffer.IoBuffer;

public class PatternSearch {
	
	/**
	 * Compares the pattern against pText from right to left. After a mismatch at j, it shifts by
	 * whichever is larger: the bad-character step j - occ[byte] or the good-suffix step s[j+1].
	 * Both tables must come from BoyerMoorePreprocess for this same pattern.
	 */
	public static final int BoyerMooreSearch(byte[] pPattern, byte[] pText, int[] occ, int[] s){
		int i = 0;
		int j;
		int d;
		int k = 0;
		int tStart = pPattern.length-1;
		
		while(i <= pText.length-pPattern.length){
			for(j = tStart; j >= k && pPattern[j] == pText[i+j]; j--);
			if(j < k){
				// Found!
				return i;
			}
			// k is the lowest index compared on the next round. When the good-suffix shift d
			// exceeds j, the bytes below pattern.length - d are already known to match, so those
			// comparisons are skipped.
			d = s[j + 1];
			if (d > j)
				k = pPattern.length - d;
			else
				k = 0;
			// The & 0xFF turns a signed byte into an index from 0 to 255. Example: occ for "abca"
			// gives 'a'=3. A mismatch at j=2 on 'a' gives 2-3=-1, so d decides the step.
			i += Math.max(j - occ[pText[i + j] & 0xFF], d);
		}
		
		return -1;
	}
	
	public final static int BoyerMooreSearch(Pattern pPattern, byte[] pText) { return BoyerMooreSearch(pPattern, pText, 0); }
	
	public static final int BoyerMooreSearch(Pattern pPattern, byte[] pText, int pPos) { return BoyerMooreSearch(pPattern, pText, pPos, pText.length); }
	
	/**
	 * pPos is the first text index tried, and pLen is the exclusive end of the searched range. The
	 * returned index is counted from the start of pText, not from pPos.
	 */
	public static final int BoyerMooreSearch(Pattern pPattern, byte[] pText, int pPos, int pLen){
		int i = pPos;
		int j;
		int d;
		int k = 0;
		int tStart = pPattern.mPattern.length-1;
		int tLen = pPattern.mPattern.length;
		int[] tS = pPattern.mS;
		int[] tO = pPattern.mOcc;
		
		while(i <= pLen-tLen){
			for(j = tStart; j >= k && pPattern.mPattern[j] == pText[i+j]; j--);
			if(j < k){
				// Found!
				return i;
			}
			d = tS[j + 1];
			if (d > j)
				k = tLen - d;
			else
				k = 0;
			i += Math.max(j - tO[pText[i + j] & 0xFF], d);
		}
		
		return -1;
	}
	
	/**
	 * occ needs 256 entries. f and s need pattern.length+1 entries, and s must start all zero,
	 * because both passes only fill entries that are still 0.
	 */
	public static final void BoyerMoorePreprocess(byte[] pPattern, int[] occ, int[] f, int[] s){
		BoyerMooreInitOcc8bit(pPattern, occ);
		BoyerMoorePreprocess1(pPattern, f, s);
		BoyerMoorePreprocess2(pPattern, f, s);
	}
	
	public static final void BoyerMoorePreprocess(Pattern pPattern){
		BoyerMooreInitOcc8bit(pPattern.mPattern, pPattern.mOcc);
		BoyerMoorePreprocess1(pPattern.mPattern, pPattern.mF, pPattern.mS);
		BoyerMoorePreprocess2(pPattern.mPattern, pPattern.mF, pPattern.mS);
	}
	
	/**
	 * For each byte value, records the last index where it appears in the pattern, or -1 if it
	 * never appears.
	 */
	private static final void BoyerMooreInitOcc8bit(byte[] pPattern, int[] occ){
		for(int j = 0; j < 256; j++)
			occ[j] = -1;
		for(int j = 0; j < pPattern.length; j++)
			occ[pPattern[j] & 0xFF] = j;
	}
	
	/**
	 * f[i] becomes the start of the widest border of the suffix beginning at i. When that border
	 * cannot be extended leftward, s[j] records the shift j - i.
	 */
	private static final void BoyerMoorePreprocess1(byte[] pPattern, int[] f, int[] s){
		int i = pPattern.length;
		int j = pPattern.length + 1;
		f[i] = j;
		while (i > 0){
			while (j <= pPattern.length && pPattern[i - 1] != pPattern[j - 1]){
				if (s[j] == 0){
					s[j] = j - i;
				}
				j = f[j];
			}
			i--;
			j--;
			f[i] = j;
		}
	}
	
	/**
	 * Entries left at 0 get the shift from the widest border of the whole pattern, which starts at
	 * f[0]. Once i passes that border, j moves to the next narrower border f[j].
	 */
	private static final void BoyerMoorePreprocess2(byte[] pPattern, int[] f, int[] s){
		int j = f[0];
		for (int i = 0; i <= pPattern.length; i++) {
			if (s[i] == 0)
				s[i] = j;
			if (i == j)
				j = f[j];
		}
	}
	
	// This shall return the index of the first occurrence of pPattern in pText or -1 if no match found.
	public static final int BruteForceSearch1(Pattern pPattern, IoBuffer pText){
		// The index is counted from the buffer position at call time. On a match, the position
		// ends just past the matching byte. Otherwise, all remaining bytes are consumed.
		int i = pText.remaining();
		int j = 0;
		byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);
		
		while (i-- > 0) {
			if (CharUtil.getLowerByte(pText.get()) == tPat1) {
				// Found!
				return j;
			}
			j++;
		}
		
		return -1;
	}
	
	// This shall return the index of the first occurrence of pPattern in pText or -1 if no match found.
	public static final int BruteForceSearch2(Pattern pPattern, IoBuffer pText){
		if(pText.remaining() < 2)
			return -1;
		
		// j is the offset of tByte1, the older byte of the sliding two-byte window. Returning
		// early with fewer than two bytes leaves the buffer unread.
		int i = pText.remaining()-1;
		int j = 0;
		byte tByte1;
		byte tByte2 = pText.get();
		byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);
		byte tPat2 = CharUtil.getLowerByte(pPattern.mPattern[1]);
		
		while (i-- > 0) {
			tByte1 = tByte2;
			tByte2 = pText.get();
			if (CharUtil.getLowerByte(tByte1) == tPat1 && CharUtil.getLowerByte(tByte2) == tPat2) {
				// Found!
				return j;
			}
			j++;
		}
		
		return -1;
	}
	
	// This shall return the index of the first occurrence of pPattern in pText or -1 if no match found.
	public static final int BruteForceSearch3(Pattern pPattern, IoBuffer pText){
		if(pText.remaining() < 3)
			return -1;
		
		// Works like the two-byte search with a three-byte window. j is the offset of the window's
		// first byte.
		int i = pText.remaining()-2;
		int j = 0;
		byte tByte1;
		byte tByte2 = pText.get();
		byte tByte3 = pText.get();
		byte tPat1 = CharUtil.getLowerByte(pPattern.mPattern[0]);
		byte tPat2 = CharUtil.getLowerByte(pPattern.mPattern[1]);
		byte tPat3 = CharUtil.getLowerByte(pPattern.mPattern[2]);
		
		while (i-- > 0) {
			tByte1 = tByte2;
			tByte2 = tByte3;
			tByte3 = pText.get();
			if (CharUtil.getLowerByte(tByte1) == tPat1 && CharUtil.getLowerByte(tByte2) == tPat2 && CharUtil.getLowerByte(tByte3) == tPat3) {
				// Found!
				return j;
			}
			j++;
		}
		
		return -1;
	}
}
