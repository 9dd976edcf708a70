/*
 * Unpacks a '!' binary GPS record into the GPS object of the session's current transmission. The
 * record is a run of bit fields packed most significant bit first, with widths taken from
 * CNmeaConstants.BIN4000_FIELDS. decode takes the transmission from the session's "CONFIG"
 * SessionConfig and fills one long per field. It then maps the fields to timestamp, fix, position,
 * speed, heading and altitude, and records content flags on the transmission. A record that cannot
 * be unpacked only marks the transmission invalid. main runs the same bit loop over a fixed buffer
 * for a single field.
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

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.mina.core.session.IoSession;

/**
 * Binary message decoder for {@code '!'} messages
 */
public class BinaryMessageDecoder implements IDataDecoder {

    private FLogger mLogger = FLoggerFactory.getLogger(this.getClass());


    /*
     * COMMANDS
     */

    @Override
    public String getKey() {
        // Returns the "!" key, the message prefix this decoder is named for.
        return "!";
    }

    /*
     * This is streamed GPS data so we don't do costly checks and just go with the flow...
     */
    @Override
    public void decode(IoSession pSession, byte[] pIn) throws FException {
        // The session must carry a SessionConfig under "CONFIG" whose transmission already exists;
        // otherwise decoding stops with DecoderStateException before any byte is read.
        SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        FCommandTransmission tTransmission = tConfig.getTransmission();
        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // Bit cursor: tPos is the current byte, tBitStart the next bit to read inside it (7 is the
        // most significant), and tBitData the field being built.
        int tSize = pIn.length;
        int tPos = 0;
        int tBitLen = 0;
        int tBitStart = 7;
        long tBitData = 0L;

        // One slot per field width, so tData[n] holds field n as an unsigned value of up to 64
        // bits.
        long[] tData = new long[CNmeaConstants.BIN4000_FIELDS.length];

        	mLogger.debug("Incoming binary to data: {}", FBytes.bytesToHex(pIn, 0, pIn.length));

        try {
            for (int tField = 0; tField < CNmeaConstants.BIN4000_FIELDS.length; tField++) {
                tBitLen = CNmeaConstants.BIN4000_FIELDS[tField];
                tBitData = 0;

                // Reads tBitLen bits one at a time and shifts each onto the right of tBitData, so
                // a field can start and end anywhere inside a byte. Example: a 12-bit field
                // starting at bit 3 of byte 4 takes bits 3..0 of byte 4, then bits 7..0 of byte 5.
                for (int i = tBitLen; i > 0; i--) {
                    // The byte only advances when another bit is needed. A field ending on a byte
                    // boundary leaves tBitStart at -1, and the next field moves on to the next
                    // byte.
                    if (tBitStart < 0) {
                        tBitStart = 7;
                        // Running past the last byte aborts the whole record. An empty pIn fails
                        // even earlier, on pIn[0], with an index exception that the same handler
                        // catches.
                        if (++tPos >= tSize) {
                            throw new FInvalidFormatException("Parsing violated buffer bounds.");
                        }
                    }

                    // >>> first widens the byte to a sign-extended int, but the shift is at most 7
                    // and the 0x1 mask keeps only the wanted bit, so the sign never reaches the
                    // result.
                    tBitData = (tBitData << 1) | ((pIn[tPos] >>> (tBitStart--)) & 0x1);
                }

                tData[tField] = tBitData;
            }
        } catch (Exception tException) {
            mLogger.error("failed to decode binary", tException);
            tTransmission.setValid(false);
            return;
        }

        // Only the position parse can clear tValid; timestamp, speed, heading and altitude are
        // taken as they come.
        boolean tValid = true;

        /* GPS is valid. Just try to transmit it. No checks. */
        IGps tGps = tTransmission.createGps();

        /* Time */
        Calendar tCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Field 1 is a 1-based month while Calendar months start at 0, so 1 becomes month 0. Field
        // 2 is added to 2000 to give the year.
        tCalendar.set(Calendar.DAY_OF_MONTH, (int) tData[0]);
        tCalendar.set(Calendar.MONTH, (int) tData[1] - 1);
        tCalendar.set(Calendar.YEAR, 2000 + (int) tData[2]);
        tCalendar.set(Calendar.HOUR_OF_DAY, (int) tData[5]);
        tCalendar.set(Calendar.MINUTE, (int) tData[6]);
        // Field 7 holds milliseconds within the minute: 12345 splits into second 12 and
        // millisecond 345.
        tCalendar.set(Calendar.SECOND, (int) tData[7] / 1000);
        tCalendar.set(Calendar.MILLISECOND, (int) tData[7] % 1000);
        // The Calendar was created for UTC, so the fields are read as UTC when converted to epoch
        // milliseconds.
        tGps.setGpsTimestamp(tCalendar.getTimeInMillis());

        /* GPS Fix */
        tGps.setFix((tData[3] & 1) == 1);

        /* Lat, Lon (signed 32 bit values) */
        try {
            // The (int) cast keeps the low 32 bits as a signed value, so 0xFFFFFFFF becomes -1 and
            // then -1e-7 degrees; 525000000 gives 52.5. The value goes through FGpsUtil's
            // formatting and back, and text that does not parse clears tValid.
            tGps.setLatitude(Double.parseDouble(FGpsUtil.formatLatitude((int) tData[8] * 1e-7)));
        } catch (NumberFormatException tException) {
            tValid = false;
        }
        try {
            tGps.setLongitude(Double.parseDouble(FGpsUtil.formatLongitude((int) tData[9] * 1e-7)));
        } catch (NumberFormatException tException) {
            tValid = false;
        }

        // Position flag 1 is set only when both latitude and longitude parsed.
        if (tValid) {
            tTransmission.addContent((short) 1);
        }

        /* Speed */
        tGps.setSpeed(tData[10] * 0.01);
        // Speed and heading are in hundredths (1234 becomes 12.34). Their flags 2 and 8, like
        // altitude flag 4, are added whatever tValid is.
        tTransmission.addContent((short) 2);

        /* Heading */
        tGps.setHeading(tData[11] * 0.01);
        tTransmission.addContent((short) 8);

        /* Altitude */
        tGps.setAltitude((short)(tData[12]));
        // The cast keeps only the low 16 bits as a signed short, so 0xFFFF becomes -1.
        tTransmission.addContent((short) 4);

        // The validity stored here reflects only the latitude and longitude parses.
        tTransmission.setValid(tValid);

    }


    /*
     * TEST
     */

    public static void main(String[] args) {
        // Runs the decode bit loop on a fixed 20-byte buffer. It reads field 12's width starting
        // at the top bit of byte 18 and prints the result as a short, the way decode treats
        // altitude.
        byte[] bytes = new byte[20];

        bytes[0] = 0x1D;
        bytes[1] = (byte) 0x89;
        bytes[2] = (byte) 0x83;
        bytes[3] = 0x12;
        bytes[4] = 0x0F;
        bytes[5] = (byte) 0xA0;
        bytes[6] = (byte) 0xFF;
        bytes[7] = (byte) 0xFF;
        bytes[8] = (byte) 0xE8;
        bytes[9] = (byte) 0x5E;
        bytes[10] = (byte) 0xFF;
        bytes[11] = (byte) 0xFE;
        bytes[12] = (byte) 0xA0;
        bytes[13] = (byte) 0xF6;
        bytes[14] = (byte) 0x05;
        bytes[15] = (byte) 0x6D;
        bytes[16] = (byte) 0x8B;
        bytes[17] = (byte) 0x06;
        bytes[18] = (byte) 0xFF;
        bytes[19] = (byte) 0xA8;

        int tPos = 18;
        int tBitLen = CNmeaConstants.BIN4000_FIELDS[12];
        int tBitStart = 7;
        long tBitData = 0;

        for (int i = tBitLen; i > 0; i--) {
            if (tBitStart < 0) {
                tBitStart = 7;
                tPos++;
            }

            tBitData = (tBitData << 1) | ((bytes[tPos] >>> (tBitStart--)) & 0x1);
        }

        System.out.println((short)(tBitData));
    }

}
