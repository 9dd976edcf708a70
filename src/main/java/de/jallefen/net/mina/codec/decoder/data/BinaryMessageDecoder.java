/*
 * Unpacks a fixed binary GPS record into the session's transmission. The byte array is read as a
 * bit stream, most significant bit first, and cut into fields whose widths come from
 * CNmeaConstants.BIN4000_FIELDS. The fields are then scaled into timestamp, fix, position, speed,
 * heading and altitude on a new GPS object, with a content flag added for each. A main method runs
 * a console copy of the same steps on sample arrays.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.net.mina.util.CNmeaConstants;
import de.jallefen.net.mina.util.FInvalidFormatException;
import de.jallefen.util.FBytes;
import de.jallefen.util.FGpsUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.mina.core.session.IoSession;

/**
 * Decodes data of all binary messages.
 * 
 * 
 */
public class BinaryMessageDecoder implements IDataDecoder {

	// Class Members.
	private FLogger mLogger = FLoggerFactory.getLogger(getClass());

	@Override
	public String getKey() {
		return "!";
	}

	@Override
	public void decode(IoSession pSession, byte[] pIn) throws FException {
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		FCommandTransmission tTransmission = tConfig.getTransmission();
		// Check if transmission is available.
		if (tTransmission == null)
			throw new DecoderStateException(
					"No transmission object available on current session.");

		// Decode binary blob.
		int tSize = pIn.length;
		// tPos is the current byte and tBitStart the next bit to read in it, counted down from 7
		// (most significant) to 0. tData holds one unsigned value per field.
		int tPos = 0;
		int tBitLen = 0;
		int tBitStart = 7;
		long tBitData = 0;
		long[] tData = new long[CNmeaConstants.BIN4000_FIELDS.length];

		mLogger.debug("Incoming binary to data: {}",
				FBytes.bytesToHex(pIn, 0, pIn.length));
		try {
			for (int tField = 0; tField < CNmeaConstants.BIN4000_FIELDS.length; tField++) {
				tBitLen = CNmeaConstants.BIN4000_FIELDS[tField];
				tBitData = 0;
				for (int i = tBitLen; i > 0; i--) {
					// Once a byte is used up, the cursor moves to bit 7 of the next one; running
					// past the end throws, and the catch below marks the transmission invalid. The
					// first byte is read without a check, so an empty array fails there with an
					// index exception caught the same way. Example: a 5-bit field over byte 0x13
					// (00010011) gives 00010 = 2 and leaves tBitStart at 2.
					if (tBitStart < 0) {
						tBitStart = 7;
						if (++tPos >= tSize) {
							throw new FInvalidFormatException(
									"Parsing violated buffer bounds.");
						}
					}

					// Read bits most significant first.
					tBitData = (tBitData << 1)
							| ((pIn[tPos] >>> tBitStart--) & 1);
				}

				tData[tField] = tBitData;
			}
		} catch (Exception tException) {
			mLogger.error("failed to decode binary", tException);
			tTransmission.setValid(false);
			return;
		}

		boolean tValid = true;

		// Create output data object.
		IGps tGps = tTransmission.createGps();
		// Fields 0 to 2 are day, month (1-based, hence the minus one for Calendar) and two-digit
		// year. Fields 5 to 7 are hour, minute and milliseconds of the minute; for example, 45123
		// gives 45 s and 123 ms. Field 4 is not used.
		Calendar tCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		tCalendar.set(Calendar.DAY_OF_MONTH, (int) tData[0]);
		tCalendar.set(Calendar.MONTH, (int) tData[1] - 1);
		tCalendar.set(Calendar.YEAR, 2000 + (int) tData[2]);
		tCalendar.set(Calendar.HOUR_OF_DAY, (int) tData[5]);
		tCalendar.set(Calendar.MINUTE, (int) tData[6]);
		tCalendar.set(Calendar.SECOND, (int) tData[7] / 1000);
		tCalendar.set(Calendar.MILLISECOND, (int) tData[7] % 1000);
		tGps.setGpsTimestamp(tCalendar.getTimeInMillis());
		// Only the lowest bit of field 3 decides the fix.
		tGps.setFix((tData[3] & 1) == 1);

		try {
			// The int cast keeps the low 32 bits as a signed number before scaling by 1e-7, so
			// 523456789 becomes 52.3456789. A result that does not parse back after formatting
			// clears tValid.
			tGps.setLatitude(Double.parseDouble(FGpsUtil
					.formatLatitude((int) tData[8] * 0.0000001)));
		} catch (NumberFormatException tException) {
			tValid = false;
		}
		try {
			tGps.setLongitude(Double.parseDouble(FGpsUtil
					.formatLongitude((int) tData[9] * 0.0000001)));
		} catch (NumberFormatException tException) {
			tValid = false;
		}

		// Position flag 1 is added only when both coordinates parsed; the speed (2), heading (8)
		// and altitude (4) flags are added unconditionally.
		if (tValid)
			tTransmission.addContent((short) 1);

		// Speed and heading are in hundredths, so 1234 gives 12.34.
		tGps.setSpeed(tData[10] * 0.01);
		tTransmission.addContent((short) 2);

		tGps.setHeading(tData[11] * 0.01);
		tTransmission.addContent((short) 8);

		// Altitude keeps only the low 16 bits, read as a signed short.
		tGps.setAltitude((short) (int) tData[12]);
		tTransmission.addContent((short) 4);

		// Update config on valid state.
		tTransmission.setValid(tValid);
	}

	/**
	 * Used to debug code.
	 */
	public static void main(String[] args) {
		// Feeds three fixed arrays through testDecode and prints each result to the console.
		byte[] demo = { 19, 5, -126, 13, 35, 51, 30, 52, 35, 27, 6, -117, -122,
				39, 0, 1, 0, 0, 0, -26 };

		testDecode(demo);

		byte[] working = { 105, 15, -124, 82, 0, 26, 30, 56, 76, -65, 6, -120,
				-27, -3, 8, -31, -120, 71, 0, 9 };

		testDecode(working);

		byte[] error = { 105, 15, -124, 82, 0, 28, 30, 56, 90, -22, 6, -120,
				-32, -4, 8, -86, -118, -104, 0, 0, 13 };
		testDecode(error);
	}

	/**
	 * Console copy of decode that uses the same bit reading and scaling but no session or
	 * transmission. A read failure only prints the stack trace, so the output below is built from
	 * whatever fields were filled before it.
	 */
	private static void testDecode(byte[] in) {

		int size = in.length;
		int pos = 0;
		int bitLen = 0;
		int bitStart = 7;
		long bitData = 0;
		long[] data = new long[CNmeaConstants.BIN4000_FIELDS.length];

		System.out.println("Incoming binary to data: {"
				+ FBytes.bytesToHex(in, 0, in.length) + "}");
		try {
			for (int tField = 0; tField < CNmeaConstants.BIN4000_FIELDS.length; tField++) {
				bitLen = CNmeaConstants.BIN4000_FIELDS[tField];
				bitData = 0;
				for (int i = bitLen; i > 0; i--) {
					if (bitStart < 0) {
						bitStart = 7;
						if (++pos >= size) {
							throw new FInvalidFormatException(
									"Parsing violated buffer bounds.");
						}
					}

					// Read bits most significant first.
					bitData = (bitData << 1) | ((in[pos] >>> bitStart--) & 1);
				}

				data[tField] = bitData;
			}
		} catch (Exception tException) {
			tException.printStackTrace();
		}

		// Parse data
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.DAY_OF_MONTH, (int) data[0]);
		calendar.set(Calendar.MONTH, (int) data[1] - 1);
		calendar.set(Calendar.YEAR, 2000 + (int) data[2]);
		calendar.set(Calendar.HOUR_OF_DAY, (int) data[5]);
		calendar.set(Calendar.MINUTE, (int) data[6]);
		calendar.set(Calendar.SECOND, (int) data[7] / 1000);
		calendar.set(Calendar.MILLISECOND, (int) data[7] % 1000);
		System.out.println((int) data[7]);

		boolean fix = (data[3] & 1) == 1;
		double latitude = Double.parseDouble(FGpsUtil
				.formatLatitude((int) data[8] * 0.0000001));
		double longitude = Double.parseDouble(FGpsUtil
				.formatLongitude((int) data[9] * 0.0000001));
		double speed = data[10] * 0.01;
		double heading = data[11] * 0.01;
		short altitude = (short) (int) data[12];

		// output the data
		System.out.println("Timestamp: "
				+ new SimpleDateFormat("dd.MM.YYYY hh:mm:ss:SSS")
						.format(calendar.getTime()));
		System.out.println("Fix      : " + fix);
		System.out.println("Latitude : " + latitude);
		System.out.println("Longitude: " + longitude);
		System.out.println("Speed    : " + speed);
		System.out.println("Heading  : " + heading);
		System.out.println("Altitude : " + altitude);

	}

}
