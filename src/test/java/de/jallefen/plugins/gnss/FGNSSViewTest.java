/*
 * Opens the GNSS view through its "gnss_show" action and attaches a link playing the device to the
 * control's first downlink. It sends GPS and GLONASS satellite lines plus GSA, GGA and RMC lines
 * with checksums computed by nmea(). After waiting for the latitude, it checks position,
 * satellites, SNR, fix, altitude, speed and which satellites are used for the fix. A final RMC
 * with a wrong checksum must leave the shown values and the state unchanged.
 */
package de.jallefen.plugins.gnss;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.object.gnss.FGNSSAT;
import de.jallefen.plugins.FTestApp;
import de.jallefen.util.FGpsUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GNSS details opened through its action, fed GPS and GLONASS sentences through an {@link FLink} attached to
 * the view's downlink: position, fix, DOP, satellites of both constellations; a line with a wrong checksum is dropped.
 */
class FGNSSViewTest {

    @BeforeAll
    static void startApp() {
        FTestApp.ensure();
        FTestApp.plugin("gnss");
    }

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @Test
    void nmeaLinesAreShownAndBadChecksumsDropped() throws Exception {
        FGNSSView tView = (FGNSSView) FTestApp.show("gnss_show");
        try {
            assertEquals("gnss_show", tView.getConfigNode().property("create"));
            assertTrue(tView.getCaption().startsWith("GNSS Details"), tView.getCaption());
            FGNSSControl tControl = (FGNSSControl) tView.getControl();
            // The device side discards whatever the view sends by moving the buffer's position to
            // its limit.
            FLink tDevice = new FLink(pBuffer -> pBuffer.position(pBuffer.limit()));
            tControl.getDownlinks().get(0).attach(tDevice);
            Label tLat = get(tView, "mLat");
            Label tSats = get(tView, "mSatNo");

            tDevice.send(bytes(nmea("GPGSV,1,1,02,02,33,113,20,03,53,054,30")
                + nmea("GLGSV,1,1,01,70,45,200,40")
                + nmea("GNGSA,A,3,02,03,,,,,,,,,,,1.7,0.5,1.4,1")
                + nmea("GNGGA,123519,4807.038,N,01131.000,E,1,03,0.9,545.4,M,46.9,M,,")
                + nmea("GNRMC,123519,A,4807.038,N,01131.000,E,1.0,,101226,,")));
            // 4807.038 is degrees and minutes: 48 + 7.038/60 = 48.1173.
            pumpUntil(() -> tLat.getText().contains("48.117300"));
            assertTrue(tLat.getText().endsWith("\u00b0N"), tLat.getText());
            // The GGA line reports 03 satellites in use.
            assertTrue(tSats.getText().endsWith(" 3"), tSats.getText());
            // The mean of the three SNRs: (20 + 30 + 40) / 3 = 30.00.
            assertTrue(((Label) get(tView, "mAVGSNR")).getText().endsWith("30.00"));
            assertTrue(((Label) get(tView, "mFix")).getText().endsWith("3D"));
            assertTrue(((Label) get(tView, "mALT")).getText().endsWith("545.4 M"));
            // The RMC speed of 1.0 knot is 0.514 m/s, shown to two decimals.
            assertTrue(((Label) get(tView, "mSpeed")).getText().endsWith("0.51m/s"));
            List<FGNSSAT> tShown = get(tView, "mSat");
            // Satellites from both constellations are listed in arrival order with their SNR.
            assertEquals("[GP:2 SNR: 20, GP:3 SNR: 30, GL:70 SNR: 40]", tShown.toString());
            // Satellites 02 and 03 appear in the GSA line; GLONASS 70 does not, so only it is not
            // used for the fix.
            assertTrue(tShown.get(0).mUsed4Fix);
            assertFalse(tShown.get(2).mUsed4Fix);

            /* a wrong checksum: dropped (and logged), the view keeps its values */
            tDevice.send(bytes("$GNRMC,000000,A,1000.000,S,01000.000,W,,,010100,,*00\r\n"));
            // Lets the view process the bad line before the unchanged values are checked.
            pump();
            assertTrue(tLat.getText().contains("48.117300"), tLat.getText());
            assertEquals("A", tControl.getGNSS().mState);
        } finally {
            tView.dispose();
            pump();
        }
    }

    /**
     * Frames the fields as `$` + data + `*` + checksum + CRLF, the form the view accepts.
     */
    private static String nmea(String pData) {
        return "$" + pData + "*" + FGpsUtil.calc_check_sum(pData) + "\r\n";
    }

    /**
     * ISO-8859-1 turns each char into one byte.
     */
    private static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.ISO_8859_1);
    }
}
