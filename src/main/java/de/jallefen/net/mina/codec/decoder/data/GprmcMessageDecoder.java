/*
 * Parses one RMC sentence (GPRMC or GNRMC) into the transmission's GPS object: status, position,
 * speed in knots, optional heading and a UTC timestamp. The sentence name sits at index 0 only
 * when the header is parsed, and tOffset shifts every other index down by one otherwise. Length
 * and header errors throw. Each unreadable field only clears tValid, which is written to the
 * transmission at the end.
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

/**
 * Decodes position, heading, speed and timestamp data of all GPRMC/GNRMC
 * messages.
 * 
 * 
 */
public class GprmcMessageDecoder extends NmeaMessageDecoder {

	// Class members.
	private FDateTimeConverter mDateTimeConverter = new FDateTimeConverter();

	public GprmcMessageDecoder(boolean pContainsHeader) {
		super(pContainsHeader);
		// Date and time fields are interpreted as UTC.
		this.mDateTimeConverter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final String getKey() {
		return "gprmc";
	}

	@Override
	protected void doDecode(FCommandTransmission pTransmission,
			List<byte[]> pData) throws FInvalidFormatException {
		int tOffset = isParseHeader() ? 0 : 1;
		int tCount = pData.size();
		boolean tValid = true;

		// Verify length.
		if (!verifyLength(tCount))
			throw new FInvalidContentLengthException(
					"The incoming data seems to has a wrong element count: ["
							+ tCount + "]");

		// Parse header.
		if (isParseHeader()) {
			// Fast failure if header completely wrong.
			String tHeader = new String(pData.get(0));
			// The header must be exactly five characters and match GPRMC or GNRMC in any letter
			// case; anything else throws before the GPS object is touched.
			if (tHeader.length() != 5)
				throw new FInvalidHeaderException(
						"wrong header length (expected 5) [header="
								+ new String(pData.get(0)) + " length= "
								+ tHeader.length() + "]");
			// Fast success if header matching.
			else if (tHeader.equalsIgnoreCase("GPRMC")
					|| tHeader.equalsIgnoreCase("GNRMC"))
				;
			else
				throw new FInvalidHeaderException(
						"wrong header (expected GPRMC or GNRMC) [header="
								+ tHeader + "]");
		}

		// Create GPS object.
		IGps tGps = pTransmission.getGps();
		// An existing GPS object on the transmission is updated in place rather than replaced.
		if (tGps == null)
			tGps = pTransmission.createGps();

		// NMEA message status is part of common GPS object.
		try {
			// Status 'A' sets the fix and 'L' sets last-valid; any other letter clears both. An
			// empty status field throws an index exception and clears tValid.
			tGps.setFix(pData.get(2 - tOffset)[0] == 'A');
			tGps.setLastValid(pData.get(2 - tOffset)[0] == 'L');
		} catch (Exception tException) {
			tValid = false;
		}

		// Next data block is latitude.
		try {
			double tLat = FNumberConverter.getDouble(pData
					.get(3 - tOffset));
			// The hemisphere letter only flips the sign: 'S' negates the latitude and 'W' the
			// longitude. The number itself is passed on exactly as FNumberConverter returns it.
			tGps.setLatitude((pData.get(4 - tOffset)[0] == 'S') ? -tLat : tLat);
		} catch (Exception tException) {
			tValid = false;
		}
		// Next data block is longitude.
		try {
			double tLat = FNumberConverter.getDouble(pData
					.get(5 - tOffset));
			tGps.setLongitude((pData.get(6 - tOffset)[0] == 'W') ? -tLat : tLat);
		} catch (Exception tException) {
			tValid = false;
		}

		// tValid is cumulative, so flag 1 needs the status and both coordinates, and flag 2 below
		// needs those plus the speed.
		if (tValid)
			pTransmission.addContent((short) 1);

		// Speed over ground (0.00)
		try {
			tGps.setSpeed(
					FNumberConverter.getDouble(pData.get(7 - tOffset)),
					ESpeedUnit.KN);
		} catch (Exception tException) {
			tValid = false;
		}

		if (tValid)
			pTransmission.addContent((short) 2);

		// True track made good (degrees)
		try {
			// An empty heading field is skipped without clearing tValid, and flag 8 is added only
			// when a heading was parsed.
			if (pData.get(8 - tOffset).length > 0) {
				tGps.setHeading(FNumberConverter.getDouble(pData
						.get(8 - tOffset)));
				pTransmission.addContent((short) 8);
			}
		} catch (Exception tException) {
			tValid = false;
		}

		// Next data block is date.
		try {
			// The timestamp combines the date field (index 9 with the header) and the time field
			// (index 1).
			tGps.setGpsTimestamp(mDateTimeConverter.getTimeInMillis(
					pData.get(9 - tOffset), pData.get(1 - tOffset)));
		} catch (Exception tException) {
			tValid = false;
		}

		// Update config on valid state.
		pTransmission.setValid(tValid);
	}

	/**
	 * Accepts at least 12 fields with the header and at least 11 without, so the highest index
	 * read, the date field, always exists.
	 */
	private boolean verifyLength(int length) {
		if (isParseHeader() && length == 12)
			return true;
		if (!isParseHeader() && length == 11)
			return true;
		if (isParseHeader() && length >= 13)
			return true;
		if (!isParseHeader() && length >= 12)
			return true;

		return false;
	}
}
