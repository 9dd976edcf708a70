/*
 * Opens the GPS detail view through its "gps_show" action and feeds NMEA lines through an FLink
 * attached to the control's first downlink. It first sends a satellite set, a fix set and a
 * position, then an RMC line without checksum or speed. It waits for the latitude, then checks the
 * value labels in order and the control's satellite, SNR and in-use data. A malformed RMC then
 * resets the position and time to their defaults but leaves the fix, because the fix comes from
 * GSA.
 */
package de.jallefen.plugins.gpsdetail;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.util.FGpsUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GPS details opened through its action, fed NMEA lines through an {@link FLink} attached to the view's
 * downlink (where a port would be): position, fix, DOP, date, time and the satellite vectors are shown.
 */
class FGpsDetailViewTest {

    @BeforeAll
    static void startApp() {
        FTestApp.ensure();
        FTestApp.plugin("gpsdetail");
    }

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @Test
    void nmeaLinesAreShown() throws Exception {
        FGpsDetailView1 tView = (FGpsDetailView1) FTestApp.show("gps_show");
        try {
            assertEquals("gps_show", tView.getConfigNode().property("create"));
            FGpsDetailControl tControl = (FGpsDetailControl) tView.getControl();
            // The device side discards whatever the view sends.
            FLink tDevice = new FLink(pBuffer -> pBuffer.position(pBuffer.limit()));
            tControl.getDownlinks().get(0).attach(tDevice);
            List<Label> tValues = get(tView, "mDetailsValues");

            // Four satellites are sent; the fourth, 11, has an SNR of 0.
            tDevice.send(bytes(nmea("GPGSV,1,1,04,02,33,113,19,03,53,054,21,08,82,251,23,11,10,183,0")
                + nmea("GPGSA,A,3,02,03,08,,,,,,,,,,1.7,0.5,1.4")
                + nmea("GPGGA,123519,4807.038,N,01131.000,E,1,03,0.9,545.4,M,46.9,M,,")
                /* as the simulator sends it: no speed, no checksum */
                + "$GPRMC,123519,A,4807.038,N,01131.000,E,,,101226,,\r\n"));
            // Waits until a latitude in degrees, ending in "° N", is shown.
            pumpUntil(() -> tValues.get(0).getText().startsWith("48.") && tValues.get(0).getText().endsWith("\u00b0 N"));
            assertEquals(48.1173, Double.parseDouble(tValues.get(0).getText().split("\u00b0")[0]), 1e-4);
            // 01131.000 gives 11 + 31/60 = 11.5167.
            assertEquals(11.5167, Double.parseDouble(tValues.get(1).getText().split("\u00b0")[0]), 1e-4);
            // Labels 2 to 9 hold altitude, fix, PDOP, HDOP, VDOP, date, time and speed. Date
            // 101226 becomes "10.12.26", and the missing speed becomes "0.0".
            assertEquals(Arrays.asList("545.4 M", "3D", "1.7", "0.5", "1.4", "10.12.26", "12:35:19", "0.0"),
                Arrays.asList(tValues.subList(2, 10).stream().map(Label::getText).toArray()));
            // Twelve slots hold the satellite ids in arrival order, padded with zeros.
            assertArrayEquals(new int[] {2, 3, 8, 11, 0, 0, 0, 0, 0, 0, 0, 0}, tControl.getSatVector());
            assertArrayEquals(new int[] {19, 21, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0}, tControl.getSNRVector());
            // Satellite 8 is listed in the GSA line; satellite 11 is not.
            assertTrue(tControl.satIsInUse(8));
            assertFalse(tControl.satIsInUse(11));

            /* a malformed line: fields without a valid value get their defaults (the checksum is not checked) */
            tDevice.send(bytes("$GPRMC,12x519,Q,48o7.038,N,,E,fast,,1012,,*00\r\n"));
            // The unreadable latitude falls back to 0.0.
            pumpUntil(() -> tValues.get(0).getText().equals("0.0\u00b0 N"));
            assertEquals("V", tControl.getGpsRmc().mState);
            // The time "12x519" is not valid, so the time label is emptied.
            assertEquals("", tValues.get(8).getText());
            // RMC carries no fix type, so "3D" from the earlier GSA remains.
            assertEquals("3D", tValues.get(3).getText());
        } finally {
            tView.dispose();
            pump();
        }
    }

    /**
     * Package-private so other tests in this package can build the same framed lines.
     */
    static String nmea(String pData) {
        return "$" + pData + "*" + FGpsUtil.calc_check_sum(pData) + "\r\n";
    }

    static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.ISO_8859_1);
    }
}
