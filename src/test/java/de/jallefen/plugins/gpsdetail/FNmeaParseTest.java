/*
 * Checks the NMEA field parsers directly on field strings with no sentence header or checksum. It
 * covers RMC position, speed, date and time with their defaults on bad input, GSA satellite ids
 * and DOPs, and the GGA altitude default. It also checks that FGNSS parses a whole RMC line with
 * checksum into a speed in m/s and rejects a non-NMEA line without changing its state.
 */
package de.jallefen.plugins.gpsdetail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.object.gnss.FGNSS;
import de.jallefen.object.gps.FGpsGpgga;
import de.jallefen.object.gps.FGpsGpgsa;
import de.jallefen.object.gps.FGpsGprmc;

import org.junit.jupiter.api.Test;

/**
 * The NMEA parse rules: the fields come without "$GPxxx," and checksum (the controls cut them off); a field
 * without a valid value gets its default; {@link FGNSS} takes whole lines (a wrong checksum: FGNSSViewTest).
 */
class FNmeaParseTest {

    @Test
    void fieldsAndBadLines() {
        FGpsGprmc tRmc = new FGpsGprmc("123519,A,3351.600,S,15112.000,W,022.4,084.4,230394,003.1,W");
        assertEquals("A", tRmc.mState);
        // Southern latitude is negative: -(33 + 51.6/60) = -33.86.
        assertEquals(-33.86, tRmc.mLatDeg, 1e-9);
        assertEquals("S", tRmc.mLatDir);
        // Western longitude is negative: -(151 + 12/60) = -151.2.
        assertEquals(-151.2, tRmc.mLongDeg, 1e-9);
        // The speed keeps the leading zero of "022.4", so its length is one more than that of
        // "22.4".
        assertEquals("22.4".length(), tRmc.mSpeed.length() - 1); // "022.4" as sent
        // 230394 becomes day.month.year.
        assertEquals("23.03.94", tRmc.mDateFormatted);
        assertEquals("12:35:19", tRmc.mTimeFormatted);

        /* malformed: defaults, invalid */
        FGpsGprmc.parse(tRmc, "1235,X,abc,N");
        // The unknown status "X" becomes "V", and the unreadable position falls back to 0.0.
        assertEquals("V", tRmc.mState);
        assertEquals(0.0, tRmc.mLatDeg);
        assertEquals("", tRmc.mTimeFormatted);

        FGpsGpgsa tGsa = new FGpsGpgsa("A,2,05,,x,07,,,,,,,,,2.5,1.3,2.1");
        assertEquals("2D", tGsa.mFixType);
        // Empty and unreadable ids both become 0, in twelve slots.
        assertArrayEquals(new int[] {5, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0}, tGsa.mSatID);
        assertEquals("2.1", tGsa.mVDOP);
        FGpsGpgga tGga = new FGpsGpgga("123519,4807.038,N,01131.000,E,1,08,0.9,high,M,46.9,M,,");
        // The unreadable altitude "high" becomes 0.0, while the other fields are still read.
        assertEquals(0.0, tGga.mAltitude);
        assertEquals(8, tGga.mSatsInUse);

        FGNSS tGnss = new FGNSS();
        String tData = "GNRMC,123519,A,4807.038,N,01131.000,E,10.0,084.4,230394,,";
        assertTrue(tGnss.parse("$" + tData + "*" + de.jallefen.util.FGpsUtil.calc_check_sum(tData) + "\r\n"));
        // 10.0 knots × 0.5144 = 5.144 m/s, shown as "5.14".
        assertEquals("5.14", tGnss.mSpeed); // m/s
        assertFalse(tGnss.parse("$PFAL,Sys.Info"), "not an NMEA position sentence");
        // The rejected line changed nothing, so the values from the RMC stay.
        assertEquals("A", tGnss.mState);
        assertEquals("23.03.94", tGnss.mDateFormatted);
    }
}
