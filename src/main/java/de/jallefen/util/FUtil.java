package de.jallefen.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Small helpers for strings and dates.
 */
public final class FUtil
{
  private FUtil()
  {
  }

  /**
   * Replaces every occurrence of a text (not a regular expression).
   * @param pString the text, may be null.
   * @param pOld the text to replace.
   * @param pNew the replacement.
   * @return the changed text; null if pString is null.
   */
  public static String replace(final String pString, final String pOld, final String pNew)
  {
    return StringUtils.replace(pString, pOld, pNew);
  }

  /**
   * Removes every occurrence of a text.
   * @param pString the text, may be null.
   * @param pRemove the text to remove.
   * @return the changed text; null if pString is null.
   */
  public static String remove(final String pString, final String pRemove)
  {
    return StringUtils.remove(pString, pRemove);
  }

  /**
   * Returns the text between the first pOpen and the next pClose after it, e.g. the data fields of
   * "$GPRMC,...*hh" with "," and "*", or the name of "$&lt;MSG.Info&gt;" with "&lt;" and "&gt;". Without pOpen the
   * text starts at the beginning, without pClose it runs to the end.
   * @param pString the text.
   * @param pOpen the opening delimiter.
   * @param pClose the closing delimiter.
   * @return the text between the delimiters.
   */
  public static String getDelimitString(final String pString, final String pOpen, final String pClose)
  {
    final int tOpen = pString.indexOf(pOpen);
    final int tStart = tOpen < 0 ? 0 : tOpen + pOpen.length();
    final int tClose = pString.indexOf(pClose, tStart);
    return pString.substring(tStart, tClose < 0 ? pString.length() : tClose);
  }

  /**
   * Splits a text at each delimiter (not a regular expression); empty fields are kept.
   * @param pString the text, e.g. "1,2,,4".
   * @param pDelimiter the delimiter, e.g. ",".
   * @return the fields, e.g. [1, 2, , 4].
   */
  public static Vector<String> parseStringToVector(final String pString, final String pDelimiter)
  {
    return new Vector<String>(Arrays.asList(pString.split(Pattern.quote(pDelimiter), -1)));
  }

  /**
   * @param pPattern a {@link SimpleDateFormat} pattern, e.g. "HH:mm:ss z".
   * @param pMillis the time in milliseconds since 1970.
   * @return the time formatted in the default time zone.
   */
  public static String getDate(final String pPattern, final long pMillis)
  {
    return new SimpleDateFormat(pPattern).format(new Date(pMillis));
  }
}
