/*
 * Decodes one GPRMC sentence, already split into byte-array fields, into the GPS record of a
 * command transmission. The constructor sets the date/time converter to UTC. doDecode first checks
 * the field count and, when enabled, the header. It then parses status, latitude, longitude,
 * speed, heading and timestamp, each in its own try block, so a bad field clears the validity flag
 * without stopping the rest. Content codes 1, 2 and 8 are added to the transmission as fields
 * succeed, and the final flag is stored with setValid.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.ESpeedUnit;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.net.mina.util.FDateTimeConverter;
import de.jallefen.net.mina.util.FInvalidContentLengthException;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FInvalidHeaderException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;
import java.util.TimeZone;

public class GprmcMessageDecoder extends NmeaMessageDecoder {
	private FDateTimeConverter mDateTimeConverter = new FDateTimeConverter();

	public GprmcMessageDecoder(final boolean pContainsHeader) {
		super(pContainsHeader);

		this.mDateTimeConverter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final String getKey() {
		return "gprmc";
	}

	@Override
	protected void doDecode(
			final FCommandTransmission pTransmission, final List<byte[]> pData) throws FInvalidFormatException {
		// With a header, element 0 is the sentence name and fields keep their nominal index;
		// without it every field moves down one. For example, the status field is index 2 with a
		// header and index 1 without.
		final int tOffset = this.isParseHeader() ? 0 : 1;
		final int tCount = pData.size();
		boolean tValid = true;

		if (!this.verifyLength(tCount)) {
			throw new FInvalidContentLengthException("The incoming data seems to has a wrong element count: [" + tCount + "]");
		}

		if (this.isParseHeader()) {
			final byte[] tHeader = pData.get(0);
			// The header must be exactly the five bytes G, P, R, M, C; any other length or letter
			// is rejected before any GPS data is touched.
			if ((tHeader.length != 5) ||
					(tHeader[0] != (byte)'G') ||
					(tHeader[1] != (byte)'P') ||
					(tHeader[2] != (byte)'R') ||
					(tHeader[3] != (byte)'M') ||
					(tHeader[4] != (byte)'C')) {
				throw new FInvalidHeaderException(
						"The incoming data seems to contain wrong header! [header=" + new String(pData.get(0)) + "]");
			}
		}

		// An existing GPS record is reused, so fields from earlier decoding on this transmission
		// are overwritten one by one rather than discarded.
		IGps tGps = pTransmission.getGps();
		if (tGps == null) {
			tGps = pTransmission.createGps();
		}

		try {
			// An empty status element throws on [0] and is caught, which marks the transmission
			// invalid; 'A' sets the fix, 'L' sets last-valid, and any other letter leaves both
			// false.
			tGps.setFix((pData.get(2 - tOffset)[0] == (byte)'A') ? true : false);
			tGps.setLastValid((pData.get(2 - tOffset)[0] == (byte)'L') ? true : false);
		} catch (final Exception tException) {
			tValid = false;
		}

		try {
			final double tLat = FNumberConverter.getDouble(pData.get(3 - tOffset));
			// A southern hemisphere letter negates the parsed value, and the same happens for 'W'
			// on longitude below.
			tGps.setLatitude((pData.get(4 - tOffset)[0] == (byte)'S') ? -tLat : tLat);
		}
		catch (final Exception tException) {
			tValid = false;
		}

		try {
			final double tLat = FNumberConverter.getDouble(pData.get(5 - tOffset));
			tGps.setLongitude((pData.get(6 - tOffset)[0] == (byte)'W') ? -tLat : tLat);
		}
		catch (final Exception tException) {
			tValid = false;
		}

		// Code 1 is added only if status, latitude and longitude all parsed.
		if (tValid) {
			pTransmission.addContent((short) 1);
		}

		try {
			tGps.setSpeed(FNumberConverter.getDouble(pData.get(7 - tOffset)), ESpeedUnit.KN);
		} catch (final Exception tException) {
			tValid = false;
		}

		// Because tValid carries over, code 2 requires the position fields to be valid as well as
		// the speed.
		if (tValid) {
			pTransmission.addContent((short) 2);
		}

		try {
			// Heading is optional: an empty field is skipped without touching validity, and code 8
			// is added whenever a value parses, even if earlier fields failed.
			if (pData.get(8 - tOffset).length > 0) {
				tGps.setHeading(FNumberConverter.getDouble(pData.get(8 - tOffset)));
				pTransmission.addContent((short) 8);
			}
		} catch (Exception tException) {
			tValid = false;
		}

		try {
			// The date field (index 9 with a header) and the time field (index 1) are combined; a
			// failure here only clears the flag, after codes 1 and 2 may already have been added.
			tGps.setGpsTimestamp(this.mDateTimeConverter.getTimeInMillis(
					pData.get(9 - tOffset),
					pData.get(1 - tOffset)));
		} catch (Exception tException) {
			tValid = false;
		}

		pTransmission.setValid(tValid);
	}

	/*
	 * Verifies the (protocol dependent) array length of the incoming GPRMC data element.
	 *
	 * @param	pCount	The array length of the data element
	 *
	 * @return	if <code>pCount</code> has an expected value
	 */
	private boolean verifyLength(final int pCount) {
		// Accepts 12 or 13 elements with a header and 11 or 12 without, so the headerless form is
		// always exactly one element shorter.
		if ((this.isParseHeader() && (pCount == 12))
				|| (!this.isParseHeader() && (pCount == 11))
				|| (this.isParseHeader() && (pCount == 13))
				|| (!this.isParseHeader() && (pCount == 12))) {
			return true;
		}
		else {
			return false;
		}
	}

}
