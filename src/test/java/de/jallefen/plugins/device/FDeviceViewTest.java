/*
 * Runs the device view end to end against a loopback server socket. It builds the plugin from a
 * configuration node, fills the view's text field and spinners, presses the start button, and
 * accepts one connection per simulated device. The test then prints the state canvas into an image
 * and reads pixels to check each device's colour. Pressing the same button again, and later
 * disposing the view while devices run, must close every accepted connection and leave no live
 * thread whose name ends with one of the three IMEIs.
 */
package de.jallefen.plugins.device;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.device.FSimCreatorTest.FDeviceLine;
import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimStateCanvas;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The device view: the user enters server, port, first IMEI, count and delay, presses "start Multi", sees a block per
 * device in the colour of its state, presses "stop" (or closes the view). Runs in the Workbench if one runs in this
 * JVM, else in a bare {@link FTestApp}.
 */
class FDeviceViewTest {

    @Test
    @Timeout(60)
    void viewStartsPaintsAndStopsTheDevices() throws Exception {
        FTestApp.ensure();
        FNode tConfig = new FNode("plugin");
        tConfig.putProperty("name", "device");
        FDevicePlugin tPlugin = new FDevicePlugin();
        tPlugin.init(tConfig);
        // These are the IMEIs the view derives from start 200 and count 3; awaitNoThreads matches
        // thread names against them.
        Set<String> tImeis = Set.of(FSimBaseDevice.createIMEI(200), FSimBaseDevice.createIMEI(201), FSimBaseDevice.createIMEI(202));
        // Port 0 lets the system pick a free port. The 20 s accept timeout makes a device that
        // never connects fail accept() instead of running into the 60 s test timeout.
        try (ServerSocket tServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            tServer.setSoTimeout(20000);
            FDeviceView tView = (FDeviceView) new FDeviceControlFactory().getControl(tPlugin).getView();
            all(tView, Text.class).get(0).setText("127.0.0.1");
            // Spinners are looked up by tooltip, so the test does not depend on their order in the
            // widget tree.
            spinner(tView, "PORT").setSelection(tServer.getLocalPort());
            spinner(tView, "startIMEI: 9990000000").setSelection(200);
            spinner(tView, "IMEIcount").setSelection(3);
            spinner(tView, "DelayCreation").setSelection(50);
            // The single button toggles between "start Multi" and "stop".
            Button tButton = all(tView, Button.class).get(0);

            press(tButton, "start Multi");
            assertEquals("stop", tButton.getText());
            List<FDeviceLine> tDevices = new ArrayList<>();
            // Each accepted device must finish its login block before the canvas is checked, so
            // all three are blue by the time the pixels are read.
            for (int i = 0; i < 3; i++) {
                tDevices.add(new FDeviceLine(tServer));
                tDevices.get(i).read("$<MSG.Info.ServerLogin>", "$<end>");
            }
            // logged in: blue (FSimStateCanvas state 4), one 5x5 block a device in a row of 6 px steps
            FSimStateCanvas tCanvas = all(tView, FSimStateCanvas.class).get(0);
            RGB tBlue = new RGB(32, 74, 135);
            // Block i starts at x = 6·i, so x = 2, 8 and 14 fall inside blocks 0, 1 and 2, and x =
            // 20 would fall inside a fourth block.
            pumpUntil(() -> tBlue.equals(pixel(tCanvas, 2, 2)) && tBlue.equals(pixel(tCanvas, 8, 2)) && tBlue.equals(pixel(tCanvas, 14, 2)));
            assertNotEquals(tBlue, pixel(tCanvas, 20, 2), "no fourth device");

            press(tButton, "stop");
            assertEquals("start Multi", tButton.getText());
            for (FDeviceLine tDevice : tDevices) {
                tDevice.awaitClose();
            }
            // Closed sockets alone do not prove the devices stopped; this polls up to 100 × 100 ms
            // for their threads to end.
            FSimCreatorTest.awaitNoThreads(tImeis);

            // closing the view while they run stops them too
            press(tButton, "start Multi");
            FDeviceLine tDevice = new FDeviceLine(tServer);
            tDevice.read("$<MSG.Info.ServerLogin>", "$<end>");
            tView.dispose();
            tDevice.awaitClose();
            FSimCreatorTest.awaitNoThreads(tImeis);
        }
    }

    /**
     * Asserting the label first makes a press in the wrong state fail rather than toggle the
     * button the other way.
     */
    private static void press(Button pButton, String pText) {
        assertEquals(pText, pButton.getText());
        pButton.notifyListeners(SWT.Selection, new Event());
    }

    private static Spinner spinner(Control pView, String pToolTip) {
        // get() throws NoSuchElementException when no spinner carries the tooltip.
        return all(pView, Spinner.class).stream().filter(pS -> pToolTip.equals(pS.getToolTipText())).findFirst().get();
    }

    /** The colour the canvas paints at x, y. */
    private static RGB pixel(Control pCanvas, int pX, int pY) {
        // The image takes the canvas size, so any x, y inside the canvas is readable. The palette
        // maps the raw pixel value to RGB. The GC and the image hold OS resources and are disposed
        // in the finally block.
        Image tImage = new Image(pCanvas.getDisplay(), pCanvas.getSize().x, pCanvas.getSize().y);
        GC tGc = new GC(tImage);
        try {
            pCanvas.print(tGc);
            ImageData tData = tImage.getImageData();
            return tData.palette.getRGB(tData.getPixel(pX, pY));
        } finally {
            tGc.dispose();
            tImage.dispose();
        }
    }
}
