package de.jallefen.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for strings: joining lists, and the NMEA XOR checksum.
 */
public final class FStringUtils
{
  private FStringUtils()
  {
  }

  /**
   * @param pArray the numbers.
   * @return the numbers joined by ",", e.g. "1,2,3".
   */
  public static String arrayToCommaDelimitedString(final int[] pArray)
  {
    return Arrays.stream(pArray).mapToObj(String::valueOf).collect(Collectors.joining(","));
  }

  /**
   * @param pArray the elements.
   * @param pDelimiter put between two elements.
   * @param pSkipNulls true: null elements are left out; false: they are written as "null".
   * @return the elements joined by pDelimiter.
   */
  public static String arrayToDelimitedString(final Object[] pArray, final String pDelimiter, final boolean pSkipNulls)
  {
    return Arrays.stream(pArray).filter(tElement -> !pSkipNulls || tElement != null).map(String::valueOf)
        .collect(Collectors.joining(pDelimiter));
  }

  /**
   * @param pCollection the elements.
   * @return the elements joined by ",".
   */
  public static String collectionToCommaDelimitedString(final Collection<?> pCollection)
  {
    return collectionToDelimitedString(pCollection, ",");
  }

  /**
   * @param pCollection the elements.
   * @param pDelimiter put between two elements.
   * @return the elements joined by pDelimiter.
   */
  public static String collectionToDelimitedString(final Collection<?> pCollection, final String pDelimiter)
  {
    return StringUtils.join(pCollection, pDelimiter);
  }

  /**
   * @param pString a name, may be null.
   * @return the name with its first letter in upper case, e.g. "name" gives "Name".
   */
  public static String capitalizeFirstLetter(final String pString)
  {
    return StringUtils.capitalize(pString);
  }

  /**
   * @param pString a text, may be null.
   * @return the text without CR and LF characters.
   */
  public static String stripLineBreaks(final String pString)
  {
    return StringUtils.replaceChars(pString, "\r\n", "");
  }

  /**
   * NMEA checksum: XOR of all chars of the text.
   * @param pString the text between '$' and '*'.
   * @return the checksum as two upper case hex digits.
   */
  public static String xorChars(final String pString)
  {
    int tSum = 0;
    for (int i = 0; i < pString.length(); i++) {
      tSum ^= pString.charAt(i);
    }
    return toHex(tSum);
  }

  /**
   * NMEA checksum: XOR of the bytes pBytes[pStart] .. pBytes[pEnd - 1].
   * @param pBytes the sentence.
   * @param pStart first byte (the one after '$').
   * @param pEnd end, not included (the index of '*').
   * @return the checksum as two upper case hex digits.
   */
  public static String xorChars(final byte[] pBytes, final int pStart, final int pEnd)
  {
    int tSum = 0;
    for (int i = pStart; i < pEnd; i++) {
      tSum ^= pBytes[i] & 0xFF;
    }
    return toHex(tSum);
  }

  private static String toHex(final int pSum)
  {
    return String.format(Locale.ROOT, "%02X", pSum & 0xFF);
  }
}
