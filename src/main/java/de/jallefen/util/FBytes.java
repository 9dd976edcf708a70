package de.jallefen.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for bytes: hex dumps, and the one-char-per-byte (ISO-8859-1) conversion used for the device's text
 * protocol.
 */
public final class FBytes
{
  private static final char[] sHex = "0123456789ABCDEF".toCharArray();

  /**
   * @param pBytes the bytes.
   * @return the bytes as upper case hex digits, without separator.
   */
  public static String bytesToHex(final byte[] pBytes)
  {
    return bytesToHex(pBytes, 0, pBytes.length, "");
  }

  /**
   * @param pBytes the bytes.
   * @param pSeparator text between two bytes, e.g. ", ".
   * @return the bytes as upper case hex digits.
   */
  public static String bytesToHex(final byte[] pBytes, final String pSeparator)
  {
    return bytesToHex(pBytes, 0, pBytes.length, pSeparator);
  }

  /**
   * @param pBytes the bytes.
   * @param pOffset index of the first byte.
   * @param pLength number of bytes.
   * @return the bytes as upper case hex digits, without separator.
   */
  public static String bytesToHex(final byte[] pBytes, final int pOffset, final int pLength)
  {
    return bytesToHex(pBytes, pOffset, pLength, "");
  }

  private static String bytesToHex(final byte[] pBytes, final int pOffset, final int pLength, final String pSeparator)
  {
    final StringBuilder tHex = new StringBuilder(pLength * (2 + pSeparator.length()));
    for (int i = pOffset; i < pOffset + pLength; i++)
    {
      if (i > pOffset)
      {
        tHex.append(pSeparator);
      }
      tHex.append(sHex[(pBytes[i] >> 4) & 0x0F]).append(sHex[pBytes[i] & 0x0F]);
    }
    return tHex.toString();
  }

  /**
   * @param pNumber the number.
   * @param pBits its width in bits, e.g. 16 gives four digits.
   * @return the number as upper case hex digits, zero-padded to the width.
   */
  public static String numToHex(final long pNumber, final int pBits)
  {
    final int tDigits = (pBits + 3) / 4;
    final long tMasked = pBits >= 64 ? pNumber : pNumber & ((1L << pBits) - 1);
    return String.format(Locale.ROOT, "%0" + tDigits + "X", tMasked);
  }

  /**
   * @param pString text of the device protocol.
   * @return one byte per char (ISO-8859-1).
   */
  public static byte[] stringToBytes(final String pString)
  {
    return pString.getBytes(StandardCharsets.ISO_8859_1);
  }

  private FBytes()
  {
  }
}
