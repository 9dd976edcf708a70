package de.jallefen.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Base64 (standard alphabet, RFC 4648, with '=' padding) as the devices use it, e.g. for the encoded part of a
 * software version: "avl_2.9.6 (YXZsXzIuOS42AHJjMTk=)". Strings are taken as ISO-8859-1, one char per byte.
 */
public final class FBase64Coder
{
  /** whole groups of four alphabet chars, the last one possibly padded */
  private static final Pattern sBase64 = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

  private FBase64Coder()
  {
  }

  /**
   * @param pText a text.
   * @return true if it is a non-empty Base64 text of whole, padded groups.
   */
  public static boolean isBase64(final String pText)
  {
    return pText != null && !pText.isEmpty() && sBase64.matcher(pText).matches();
  }

  /**
   * @param pText a Base64 text.
   * @return the bytes it encodes.
   * @throws IllegalArgumentException if pText is no Base64 text.
   */
  public static byte[] decode(final String pText)
  {
    return Base64.getDecoder().decode(pText);
  }

  /**
   * @param pText a Base64 text.
   * @return the string it encodes, one char per byte (ISO-8859-1).
   * @throws IllegalArgumentException if pText is no Base64 text.
   */
  public static String decodeString(final String pText)
  {
    return new String(decode(pText), StandardCharsets.ISO_8859_1);
  }
}
