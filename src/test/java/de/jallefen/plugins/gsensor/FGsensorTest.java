/*
 * Drives the G-sensor view in a test app. Accelerometer sentences reach it in one of two ways:
 * through a real loopback TCP connection into a server port view linked to it, or through an FLink
 * peer attached straight to its down link. Each test reads a dataset from the view's private
 * mCombiDatasets field and pumps the display until the expected item count appears, then checks
 * values. The port and gsensor plugins are loaded once for the class and stopped after all tests.
 * Each test disposes the views it opened and pumps once more.
 */
package de.jallefen.plugins.gsensor;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.util.FGpsUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The G-sensor view opened through its action: the device's <code>$GP3DP</code> accelerometer lines (avg, min,
 * max of x, y, z in mg) come through a TCP server port linked to the view and are plotted; "save" writes the chart
 * as a PNG file.
 */
class FGsensorTest {

    @BeforeAll
    static void startApp() {
        FTestApp.ensure();
        FTestApp.plugin("port");
        FTestApp.plugin("gsensor");
    }

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void accelerometerLinesFromThePortArePlotted() throws Exception {
        int tPortNumber;
        // Binds to port 0 on loopback so the system picks a free port, then closes the socket so
        // the server port view can bind the same number.
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        // The port view is opened before the socket below connects, and that connect needs a
        // listener on this number.
        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        FView tView = FTestApp.show("gsensor_show");
        try (Socket tDevice = new Socket(InetAddress.getLoopbackAddress(), tPortNumber)) {
            // Links the view's first link to the port view's first link, so bytes the device
            // writes to the socket flow into the view.
            FViewManager.getManager().attachViews(tView, 0, tPorts, 0);
            OutputStream tOut = tDevice.getOutputStream();
            // Each sentence has nine values, which the checks read as averages, minima and maxima
            // of x, y and z in mg. The second sentence has x avg 600, min 500 and max 700, which
            // the checks expect as 0.6, 0.5 and 0.7 g.
            tOut.write(bytes(gp3dp("0,0,1000,-20,-10,980,30,10,1010") + gp3dp("600,0,800,500,-10,790,700,10,810")));
            tOut.flush();
            FYIntervalSeriesCollection tAccel = ((FYIntervalSeriesCollection[]) get(tView, "mCombiDatasets"))[0];
            // Waits until series 3 holds a point for each sentence; pumpUntil runs the SWT event
            // loop so the view can process the input.
            pumpUntil(() -> tAccel.getSeries(3).getItemCount() == 2);
            /* x, y, z and their length in g, the band from min to max */
            assertEquals(0.6, tAccel.getSeries(0).getYValue(1), 1e-9);
            assertEquals(0.5, tAccel.getSeries(0).getYLowValue(1), 1e-9);
            assertEquals(0.7, tAccel.getSeries(0).getYHighValue(1), 1e-9);
            // Length of each average vector: sqrt(0² + 0² + 1²) = 1.0 for the first sentence and
            // sqrt(0.6² + 0² + 0.8²) = 1.0 for the second.
            assertEquals(1.0, tAccel.getSeries(3).getYValue(0), 1e-9);
            assertEquals(1.0, tAccel.getSeries(3).getYValue(1), 1e-9);
        } finally {
            tView.dispose();
            tPorts.dispose();
            FTestApp.pump();
        }
    }

    @Test
    @Timeout(60)
    void aLineWithoutAllNineValuesIsSkipped() throws Exception {
        FView tView = FTestApp.show("gsensor_show");
        try {
            // A peer that discards whatever the view sends back; its only use is to push device
            // bytes into the view's first down link.
            FLink tDevice = new FLink(pBuffer -> pBuffer.position(pBuffer.limit()));
            tDevice.attach(tView.getControl().getDownlinks().get(0));
            // The first sentence has only six values and the second holds a non-numeric one; only
            // the third, with a y average of 1000 mg, should reach the chart.
            tDevice.send(bytes(gp3dp("0,0,1000,0,0,1000") + gp3dp("1,2,x,4,5,6,7,8,9") + gp3dp("0,1000,0,0,1000,0,0,1000,0")));
            FYIntervalSeriesCollection tAccel = ((FYIntervalSeriesCollection[]) get(tView, "mCombiDatasets"))[0];
            // A single point in series 1 shows that both faulty sentences were dropped and the
            // good one kept as 1.0 g.
            pumpUntil(() -> tAccel.getSeries(1).getItemCount() == 1);
            assertEquals(1.0, tAccel.getSeries(1).getYValue(0), 1e-9);
        } finally {
            tView.dispose();
            FTestApp.pump();
        }
    }

    @Test
    @Timeout(60)
    void saveWritesTheChartAsPng() throws Exception {
        FView tView = FTestApp.show("gsensor_show");
        // Snapshot of the chart files already in the working directory, so the count below detects
        // exactly one new file.
        File[] tBefore = pngs();
        try {
            FLink tDevice = new FLink(pBuffer -> pBuffer.position(pBuffer.limit()));
            tDevice.attach(tView.getControl().getDownlinks().get(0));
            tDevice.send(bytes(gp3dp("0,0,1000,-20,-10,980,30,10,1010")));
            // Fires the save button's selection listeners directly, as a click would.
            FTestApp.button(tView, "save").notifyListeners(SWT.Selection, new Event());
            pumpUntil(() -> pngs().length == tBefore.length + 1);
            File[] tAfter = pngs();
            // Takes the file that sorts last by name as the one just written.
            File tPng = tAfter[tAfter.length - 1];
            BufferedImage tImage = ImageIO.read(tPng);
            assertNotNull(tImage, tPng.getPath());
            // Checks that the file decodes as an image 1200 pixels wide, then removes it from the
            // working directory.
            assertEquals(1200, tImage.getWidth());
            tPng.delete();
        } finally {
            tView.dispose();
            FTestApp.pump();
        }
    }

    @Test
    @Timeout(60)
    void negativeGyroValuesAreTwosComplement() throws Exception {
        FView tView = FTestApp.show("gsensor_show");
        try {
            FLink tDevice = new FLink(pBuffer -> pBuffer.position(pBuffer.limit()));
            tDevice.attach(tView.getControl().getDownlinks().get(0));
            // A gyro line with three 16-bit hex values: FFFF and 8000 read as two's complement
            // give -1 and -32768, and 0000 gives 0.
            tDevice.send(bytes("GFFFF,0000,8000\r\n"));
            // Dataset 1 holds the gyro series, while dataset 0 is the one the other tests read as
            // accelerometer data.
            FYIntervalSeriesCollection tGyro = ((FYIntervalSeriesCollection[]) get(tView, "mCombiDatasets"))[1];
            pumpUntil(() -> tGyro.getSeries(2).getItemCount() == 1);
            // Both raw values are divided by the same factor, so the checks differ only in the
            // sign handling of series 0 and 2.
            assertEquals(-1 / 14.285714285714285, tGyro.getSeries(0).getYValue(0), 1e-9);
            assertEquals(-32768 / 14.285714285714285, tGyro.getSeries(2).getYValue(0), 1e-9);
        } finally {
            tView.dispose();
            FTestApp.pump();
        }
    }

    private static File[] pngs() {
        // Files named GsensorChart_*.png in the current directory, sorted by path name.
        File[] tFiles = new File(".").listFiles((pDir, pName) -> pName.startsWith("GsensorChart_") && pName.endsWith(".png"));
        Arrays.sort(tFiles);
        return tFiles;
    }

    private static String gp3dp(String pValues) {
        // Wraps the values as $GP3DP,...*checksum plus CRLF; the checksum is computed over the
        // text between $ and *, as NMEA sentences require.
        return "$GP3DP," + pValues + "*" + FGpsUtil.calc_check_sum("GP3DP," + pValues) + "\r\n";
    }

    private static byte[] bytes(String pText) {
        // US-ASCII gives one byte per character, and the sentences hold only ASCII.
        return pText.getBytes(StandardCharsets.US_ASCII);
    }
}
