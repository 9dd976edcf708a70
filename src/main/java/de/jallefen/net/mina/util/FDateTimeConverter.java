package de.jallefen.net.mina.util;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converts the NMEA date (<code>ddmmyy</code>) and time (<code>hhmmss[.sss]</code>) fields into a timestamp.
 */
public class FDateTimeConverter {

	private TimeZone mTimeZone = TimeZone.getTimeZone("UTC");

	/**
	 * @param pTimeZone the zone the date and time fields are given in.
	 */
	public void setTimeZone(TimeZone pTimeZone) {
		mTimeZone = pTimeZone;
	}

	/**
	 * @param pDate date field <code>ddmmyy</code> (years 00-79 are 20xx, 80-99 are 19xx).
	 * @param pTime time field <code>hhmmss</code>, optionally followed by a fraction of a second.
	 * @return milliseconds since 1970-01-01 UTC.
	 * @throws FInvalidFormatException if a field is too short or not numeric.
	 */
	public long getTimeInMillis(byte[] pDate, byte[] pTime) throws FInvalidFormatException {
		if (pDate == null || pDate.length < 6 || pTime == null || pTime.length < 6)
			throw new FInvalidFormatException("Invalid date or time field.");
		int tYear = FNumberConverter.getInteger(pDate, 4, 6);
		Calendar tCalendar = Calendar.getInstance(mTimeZone);
		tCalendar.clear();
		tCalendar.set(tYear < 80 ? 2000 + tYear : 1900 + tYear, FNumberConverter.getInteger(pDate, 2, 4) - 1,
				FNumberConverter.getInteger(pDate, 0, 2), FNumberConverter.getInteger(pTime, 0, 2),
				FNumberConverter.getInteger(pTime, 2, 4), FNumberConverter.getInteger(pTime, 4, 6));
		long tMillis = tCalendar.getTimeInMillis();
		if (pTime.length > 7 && pTime[6] == '.') {
			try {
				tMillis += Math.round(Double.parseDouble("0" + new String(pTime, 6, pTime.length - 6, StandardCharsets.US_ASCII)) * 1000);
			}
			catch (NumberFormatException tException) {
				throw new FInvalidFormatException("Invalid fraction of a second.", tException);
			}
		}
		return tMillis;
	}
}
