/*
 * Compares two strings from left to right. Each pair of digit runs is compared as whole numbers,
 * and every other pair of characters by char code; the first difference decides the order.
 */
package de.jallefen.util.compare;

import java.util.Comparator;

/**
 * Orders strings the way people read them: runs of digits are compared by their value,
 * so "A2" comes before "A10".
 */
public class FAlphaNumericComparator implements Comparator<String>
{
	@Override
	public int compare(String pFirst, String pSecond)
	{
		int i = 0;
		int j = 0;
		while (i < pFirst.length() && j < pSecond.length()) {
			char tA = pFirst.charAt(i);
			char tB = pSecond.charAt(j);
			if (Character.isDigit(tA) && Character.isDigit(tB)) {
				int tEndA = i;
				while (tEndA < pFirst.length() && Character.isDigit(pFirst.charAt(tEndA))) {
					tEndA++;
				}
				int tEndB = j;
				while (tEndB < pSecond.length() && Character.isDigit(pSecond.charAt(tEndB))) {
					tEndB++;
				}
				// Leading zeros are stripped but the last digit is kept, so "007" becomes "7" and
				// "000" becomes "0". Runs are then compared by length first, e.g. "2" against "10"
				// gives 1 - 2 = -1.
				String tNumA = pFirst.substring(i, tEndA).replaceFirst("^0+(?=.)", "");
				String tNumB = pSecond.substring(j, tEndB).replaceFirst("^0+(?=.)", "");
				if (tNumA.length() != tNumB.length()) {
					return tNumA.length() - tNumB.length();
				}
				int tResult = tNumA.compareTo(tNumB);
				if (tResult != 0) {
					return tResult;
				}
				i = tEndA;
				j = tEndB;
			} else {
				if (tA != tB) {
					return tA - tB;
				}
				i++;
				j++;
			}
		}
		// When one string runs out, the one with more characters left sorts later, so "A" precedes
		// "A1".
		return (pFirst.length() - i) - (pSecond.length() - j);
	}
}
