package de.jallefen.util;

import java.util.Locale;

/**
 * Helpers for NMEA sentences: checksum, data part and coordinates. An NMEA sentence is "$" + data + "*" +
 * checksum, the checksum being the XOR of the data chars as two hex digits, e.g. "$PFAL,Sys.Device.Reset*hh".
 */
public final class FGpsUtil
{
  private FGpsUtil()
  {
  }

  /**
   * NMEA checksum of a text.
   * @param pData the chars between '$' and '*', e.g. "PFAL,Sys.Device.Reset".
   * @return the checksum as two upper case hex digits.
   */
  public static String calc_check_sum(final String pData)
  {
    return FStringUtils.xorChars(pData);
  }

  /**
   * NMEA checksum of bytes.
   * @param pData the bytes between '$' and '*'.
   * @return the checksum as two upper case hex digits.
   */
  public static String calculate_check_sum(final byte[] pData)
  {
    return FStringUtils.xorChars(pData, 0, pData.length);
  }

  /**
   * Returns the part of a sentence the checksum covers: after '$' and before '*', without line end. A text
   * without '$' and '*' (the fields alone) is returned as it is.
   * @param pSentence e.g. "$GPIOP,00000000,00000000,0,0,4100*hh\r\n".
   * @return e.g. "GPIOP,00000000,00000000,0,0,4100".
   */
  public static String extract_gps_data(final String pSentence)
  {
    final int tStart = pSentence.indexOf('$') + 1;
    final int tEnd = pSentence.indexOf('*', tStart);
    final String tData = pSentence.substring(tStart, tEnd < 0 ? pSentence.length() : tEnd);
    return tData.replace("\r", "").replace("\n", "");
  }

  /**
   * Converts an NMEA coordinate (ddmm.mmmm or dddmm.mmmm, negative for S/W) into decimal degrees.
   * @param pCoordinate e.g. 4807.038 (48 degrees 7.038 minutes).
   * @return e.g. 48.1173.
   */
  public static double convertGprmcToDegree(final double pCoordinate)
  {
    final double tAbs = Math.abs(pCoordinate);
    final double tDegrees = Math.floor(tAbs / 100) + (tAbs % 100) / 60;
    return pCoordinate < 0 ? -tDegrees : tDegrees;
  }

  /**
   * Formats a latitude in decimal degrees as NMEA ddmm.mmmm (negative for S).
   * @param pDegrees e.g. 48.1173.
   * @return e.g. "4807.0380".
   */
  public static String formatLatitude(final double pDegrees)
  {
    return formatNmea(pDegrees, "%s%02d%07.4f");
  }

  /**
   * Formats a longitude in decimal degrees as NMEA dddmm.mmmm (negative for W).
   * @param pDegrees e.g. 11.5167.
   * @return e.g. "01131.0020".
   */
  public static String formatLongitude(final double pDegrees)
  {
    return formatNmea(pDegrees, "%s%03d%07.4f");
  }

  private static String formatNmea(final double pDegrees, final String pFormat)
  {
    final double tAbs = Math.abs(pDegrees);
    int tDegrees = (int) tAbs;
    double tMinutes = Math.round((tAbs - tDegrees) * 60 * 10000) / 10000.0;
    if (tMinutes >= 60) {
      tDegrees++;
      tMinutes -= 60;
    }
    return String.format(Locale.ROOT, pFormat, pDegrees < 0 ? "-" : "", tDegrees, tMinutes);
  }
}
