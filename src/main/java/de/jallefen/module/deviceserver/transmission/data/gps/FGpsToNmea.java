/*
 * Renders an IGps fix as a GPRMC text sentence with UTC time, validity letter, unsigned
 * coordinates with hemisphere letters, speed in knots, course, date, empty magnetic variation
 * fields and a checksum. The sentence is built without its leading '$' so the checksum covers only
 * the text between '$' and '*'.
 */
package de.jallefen.module.deviceserver.transmission.data.gps;

import de.jallefen.util.FStringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class FGpsToNmea
{
  private FGpsToNmea()
  {
  }

  /**
   * DecimalFormat pads to the pattern's minimum digits, e.g. "00" turns 7 into "07".
   */
  private static NumberFormat sTwoDigitInt   = dotDecimalSeparator("00");
  private static NumberFormat sTwoDigitFloat = dotDecimalSeparator("0.00");
  private static NumberFormat sLocation      = dotDecimalSeparator("0000.0000");

  /**
   * Forces '.' as the decimal separator so the output does not follow the default locale, where a
   * comma could appear.
   */
  private static DecimalFormat dotDecimalSeparator(String format)
  {
    DecimalFormat df = new DecimalFormat(format);
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    df.setDecimalFormatSymbols(dfs);
    return df;
  }

  public static String toNmeaGprmc(IGps pGps)
  {
    // The timestamp is read as epoch milliseconds and broken down in UTC for both the time and the
    // date fields.
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    cal.setTimeInMillis(pGps.getGpsTimestamp());

    StringBuilder tBuffer = new StringBuilder(64);
    tBuffer.append("GPRMC,");                                        //  1.  GPS-Protocol
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.HOUR_OF_DAY))); //  2.  Time (UTC: hhMMss)
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.MINUTE)));
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.SECOND)));
    tBuffer.append(".");
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.MILLISECOND)));
    tBuffer.append(",");
    tBuffer.append(pGps.isFix() ? "A" : "V");                        //  3.  Data Status (A: data valid; V: data invalid)
    tBuffer.append(",");
    // The sign is dropped here and carried by the hemisphere letter, e.g. -4807.038 prints
    // "4807.0380" followed by ",S,".
    tBuffer.append(sLocation.format(Math.abs(pGps.getLatitude())));  //  4.  Latitude
    tBuffer.append(pGps.getLatitude() < 0. ? ",S," : ",N,");         //  5.  Latitude (North / South)
    tBuffer.append(dotDecimalSeparator("00000.0000").format(Math.abs(pGps.getLongitude()))); //  6.  Longitude
    tBuffer.append(pGps.getLongitude() < 0. ? ",W," : ",E,");        //  7.  Longitude (West / East)
    tBuffer.append(sTwoDigitFloat.format(pGps.getSpeed(ESpeedUnit.KN))); //  8.  Speed over ground (knots)
    tBuffer.append(",");
    tBuffer.append(sTwoDigitFloat.format(pGps.getHeading()));        //  9.  Course over ground
    tBuffer.append(",");
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.DAY_OF_MONTH))); // 10.  Date (ddMMyy)
    // Calendar months count from 0, hence the +1.
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.MONTH)+1));
    tBuffer.append(sTwoDigitInt.format(cal.get(Calendar.YEAR)%100));
    tBuffer.append(",,");                                            // 11.  Magnetic variation and its direction (empty)
    // Computed before '*' and '$' are added, so neither enters the checksum.
    String tChecksum = FStringUtils.xorChars(tBuffer.toString());    // 12.  Checksum
    tBuffer.append("*");
    tBuffer.append(tChecksum);
    return "$" + tBuffer.toString();
  }
}
