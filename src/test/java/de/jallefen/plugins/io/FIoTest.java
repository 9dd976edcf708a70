/*
 * Tests the I/O view in both directions. A checkbox change goes down as an IO set command through
 * a real TCP server port to a simulated device, and its echo is read off the port's up link. Lines
 * pushed into the view's down link by an FLink peer set its checkboxes and labels. Widgets are
 * reached through private field names, and each check pumps the SWT loop until the expected text
 * appears. Each test loads the plugins it needs, and all of them are stopped after the class.
 */
package de.jallefen.plugins.io;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static de.jallefen.plugins.FTestApp.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The I/O view opened through its action: an output ticked goes as <code>$PFAL,IO&lt;n&gt;.set</code> through a TCP
 * server port to the simulator, which answers it; the device's <code>$GPIOP</code> and state lines show the inputs,
 * outputs, analog values and the GPRS/TCP states.
 */
class FIoTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    /**
     * A peer that appends whatever it receives to pInto; the lock keeps the test from reading
     * while a delivery writes.
     */
    private static FLink tap(ByteArrayOutputStream pInto) {
        return new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            synchronized (pInto) {
                pInto.writeBytes(tBytes);
            }
        });
    }

    private static String text(ByteArrayOutputStream pFrom) {
        synchronized (pFrom) {
            // ISO-8859-1 maps each byte to one char, so partial lines read exactly as they came.
            return pFrom.toString(StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    @Timeout(60)
    void anOutputTickedIsSwitchedOnTheSimulator() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("port");
        FTestApp.plugin("io");
        int tPortNumber;
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        // Deletes tmp/<IMEI>.conf for the IMEI made from 310, the same number given to the
        // simulator below, so no file left by another run is present.
        new File("tmp/" + FSimBaseDevice.createIMEI(310) + ".conf").delete();

        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        // The port view's first item, whose mLblDnSpeed label and open state are checked below.
        FPortItem tItem = all(tPorts, FPortItem.class).get(0);

        // The simulator connects to the server port on 127.0.0.1.
        FSimCreator tSim = new FSimCreator("127.0.0.1", tPortNumber, "PLAIN", 1, 310, 50);
        FView tIo = null;
        try {
            tSim.start();
            Label tReceived = get(tItem, "mLblDnSpeed");
            pumpUntil(() -> !tReceived.getText().equals("0")); // the simulator's login came in

            tIo = FTestApp.show("io_show");
            assertTrue(tIo instanceof FIoView);
            FViewManager.getManager().attachViews(tIo, 0, tPorts, 0);
            ByteArrayOutputStream tFromDevice = new ByteArrayOutputStream();
            // Taps the port's first up link to see what the device sends back towards the view.
            tPorts.getControl().getUplinks().get(0).attach(tap(tFromDevice));

            select(get(tIo, "mBtnOut0"), true); // Out 1 is the device's IO4
            // The simulator echoes the command as $<IO4.set=high> followed by $SUCCESS, which
            // shows the tick reached it.
            pumpUntil(() -> text(tFromDevice).contains("$<IO4.set=high>\r\n$SUCCESS\r\n"));
            // Unticking Out 4 (mBtnOut3) sets the device's IO7 low, following the same offset of
            // three.
            select(get(tIo, "mBtnOut3"), false);
            pumpUntil(() -> text(tFromDevice).contains("$<IO7.set=low>\r\n$SUCCESS\r\n"));
        } finally {
            tSim.stop();
            if (tIo != null) {
                tIo.dispose();
            }
            tPorts.dispose();
        }
        // Disposing the port view must have closed the port item.
        assertFalse(tItem.isOpened());
    }

    @Test
    @Timeout(30)
    void theDevicesLinesShowInputsOutputsAndStates() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("io");
        FView tIo = FTestApp.show("io_show");
        try {
            FLink tDevice = tap(new ByteArrayOutputStream());
            // The peer is attached from the view's side, so what it sends reaches the view as
            // device input.
            tIo.getControl().getDownlinks().get(0).attach(tDevice);
            // One GPIOP line with inputs, outputs and six analog values, followed by GPRS and TCP
            // client state lines.
            tDevice.send(("$GPIOP,10000101,00000010,1.5,2.5,3.5,4.5,12.8,4.1*3C\r\n"
                + "$PFAL,GSM.GPRS.eConnected\r\n$PFAL,TCP.Client.eConnecting\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Label tTcp = get(tIo, "mTCPSTATE");
            // The TCP state comes from the last line sent, and one more pump runs before the GPRS
            // label is read.
            pumpUntil(() -> tTcp.getText().equals("connecting"));
            pump();
            assertEquals("connected", ((Label) get(tIo, "mGPRS")).getText());
            // In 1 to In 4 follow the last four input digits read right to left: 1, 0, 1, 0.
            boolean[] tIn = { true, false, true, false };
            for (int i = 0; i < 4; i++) {
                assertEquals(tIn[i], ((Button) get(tIo, "mBtnIn" + i)).getSelection(), "In " + (i + 1));
            }
            assertTrue(((Button) get(tIo, "mBtnIgn")).getSelection());
            assertFalse(((Button) get(tIo, "mBtnExt")).getSelection());
            // Only Out 2 is on, matching 00000010 read the same way.
            assertTrue(((Button) get(tIo, "mBtnOut1")).getSelection());
            assertFalse(((Button) get(tIo, "mBtnOut0")).getSelection());
            String[] tAnalog = { "1.5", "2.5", "3.5", "4.5", "12.8", "4.1" };
            for (int i = 0; i < 6; i++) {
                assertEquals(tAnalog[i], ((Label) get(tIo, "mLblIn" + i)).getText(), "analog " + i);
            }
            // A state line without the $PFAL, prefix still sets the TCP state.
            tDevice.send("TCP.Client.eDisconnected\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pumpUntil(() -> tTcp.getText().equals("disconnected"));
        } finally {
            tIo.dispose();
        }
    }

    @Test
    @Timeout(30)
    void aModemLineShowsTheOperator() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("io");
        FView tIo = FTestApp.show("io_show");
        try {
            FLink tDevice = tap(new ByteArrayOutputStream());
            tIo.getControl().getDownlinks().get(0).attach(tDevice);
            // The operator name is the quoted field, and the label shows it without quotes.
            tDevice.send("$GPGSM,0,2,1,0,\"Telekom\",25,1A2B,3C4D*00\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Label tProvider = get(tIo, "mProvider");
            pumpUntil(() -> tProvider.getText().equals("Telekom"));
        } finally {
            tIo.dispose();
        }
    }
}
