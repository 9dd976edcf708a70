package de.jallefen.object.nmea;

/**
 * Helpers for the fields of the device's GPS sentences ($GPGSM and the like).
 */
public final class GPS
{
  private GPS()
  {
  }

  /**
   * Reads a whole number from an NMEA field; blanks around it are ignored.
   * @param pField the field, e.g. " 5 ".
   * @return the number, 0 for an empty or malformed field.
   */
  public static int parseInt(final String pField)
  {
    try {
      return Integer.parseInt(pField.trim());
    } catch (final RuntimeException tEx) {
      return 0;
    }
  }
}
