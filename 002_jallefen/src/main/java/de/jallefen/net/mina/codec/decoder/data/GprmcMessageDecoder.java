/*
 * Checks the element count and optional header of a comma-split field list, then fills the
 * transmission's GPS object, creating it if absent. It sets fix status, signed latitude and
 * longitude, speed in knots, heading and a UTC timestamp. Each field is set in its own try block,
 * and a failure clears one shared validity flag. That flag gates the later content codes and
 * becomes the transmission's valid state.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.ESpeedUnit;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.net.mina.util.FDateTimeConverter;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.net.mina.util.FNumberConverter;

import java.util.List;
import java.util.TimeZone;

/**
 * Decodes a GPRMC message into the GPS data of the current transmission.
 */
public class GprmcMessageDecoder extends NmeaMessageDecoder {

	/**
	 * Set to UTC in the constructor, so the date and time fields are read as UTC.
	 */
	private FDateTimeConverter mDateTimeConverter;

	public GprmcMessageDecoder(boolean pContainsHeader) {
		super(pContainsHeader);

		// Initialize converters.
		mDateTimeConverter = new FDateTimeConverter();
		mDateTimeConverter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final String getKey() {
		return "gprmc";
	}

	@Override
	protected void doDecode(FCommandTransmission pTransmission, List<byte[]> pData)
			throws FInvalidFormatException {

		// Shifts every field index down by one when no header field leads the list, e.g. the
		// status field is at index 2 with a header and at 1 without.
		int tOffset = isParseHeader() ? 0 : 1;

		int tCount = pData.size();
		// Accepts 12 fields with the header and 11 without.
		if (!((isParseHeader() && tCount == 12) || (tCount == 12 - tOffset))) {
			throw new FInvalidFormatException("The incoming data seems to has a wrong element count: [" + tCount + "]");
		}

		if (isParseHeader()) {
			byte[] tHeader = pData.get(0);
			if (!(tHeader.length == 5 && tHeader[0] == 0x47 && tHeader[1] == 0x50 && tHeader[2] == 0x52
					&& tHeader[3] == 0x4D && tHeader[4] == 0x43)) {

				throw new FInvalidFormatException("The incoming data seems to contain wrong header! [header="
						+ new String(pData.get(0)) + "]");
			}
		}

		// Once cleared, it stays false, so a content code is added only while all earlier fields
		// parsed; a bad latitude also suppresses codes 2 and 8.
		boolean tValid = true;

		IGps tGps = pTransmission.getGps();
		if (tGps == null) {
			tGps = pTransmission.createGps();
		}

		// GPS Fix
		try {

			// An empty status field throws on index 0 and is counted as invalid rather than passed
			// on.
			tGps.setFix((pData.get(2 - tOffset)[0] == 'A'));
			tGps.setLastValid((pData.get(2 - tOffset)[0] == 'L'));

		} catch (Exception aException) {
			tValid = false;
		}

		// Latitude
		try {
			double tLat = FNumberConverter.getDouble(pData.get(3 - tOffset));

			// Only 'S' negates; any other hemisphere byte keeps the value positive.
			tGps.setLatitude(pData.get(4 - tOffset)[0] == 'S' ? -tLat : tLat);
		} catch (Exception aException) {
			tValid = false;
		}

		// Longitude
		try {
			double tLat = FNumberConverter.getDouble(pData.get(5 - tOffset));

			tGps.setLongitude(pData.get(6 - tOffset)[0] == 'W' ? -tLat : tLat);
		} catch (Exception aException) {
			tValid = false;
		}

		if (tValid) {
			pTransmission.addContent((short) 1);
		}

		// Speed
		try {

			tGps.setSpeed(FNumberConverter.getDouble(pData.get(7 - tOffset)), ESpeedUnit.KN);

		} catch (Exception aException) {
			tValid = false;
		}

		if (tValid) {
			pTransmission.addContent((short) 2);
		}

		// Heading
		try {
			tGps.setHeading(FNumberConverter.getDouble(pData.get(8 - tOffset)));

		} catch (Exception aException) {
			tValid = false;
		}

		if (tValid) {
			pTransmission.addContent((short) 8);
		}

		// Date Time
		try {

			// The date field is passed first and the time field second.
			tGps.setGpsTimestamp(mDateTimeConverter.getTimeInMillis(pData.get(9 - tOffset), pData.get(1 - tOffset)));

		} catch (Exception aException) {
			tValid = false;
		}

		pTransmission.setValid(tValid);
	}

}
