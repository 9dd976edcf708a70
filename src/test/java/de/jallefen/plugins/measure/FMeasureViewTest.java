/*
 * Opens the measuring bench view in the Workbench after signing in through FKeycloakStandIn, which
 * holds a user "lab" with the measure grant and a user "guest" with none. The tests cover four
 * things: the grant check and the device tabs; the TCP command server on port 9999 with
 * loopback-only access; the turn desk driven through a TCP server port view linked to the bench;
 * and the climate chamber tab on such a port. The devices are peer sockets on that port, and no
 * GPIB instrument is present. The harness methods at the end do the signing in, the pressing of
 * tab buttons and spinners, the reading of raw lines and the finding of a free port.
 */
package de.jallefen.plugins.measure;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.button;
import static de.jallefen.plugins.FTestApp.click;
import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.measure.device.FMeasureDevice_TurnDesk;
import de.jallefen.plugins.measure.device.FMeasureDevice_VT4004;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.stubs.FKeycloakStandIn;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The measuring bench opened through its action in the Workbench (the view asks the sign-in, here the local
 * Keycloak stand-in, for the grant <code>workbench.user.measure</code>): its device tabs, the TCP command server
 * on port 9999, the turn desk measurement through a linked port with its table and polar chart, and the
 * VT4004 climate chamber through a linked port. The devices are loopback peers on the port; no GPIB instrument
 * is attached (the GPIB stand-in finds none).
 */
@Timeout(60)
class FMeasureViewTest {
    /**
     * Started once for all tests and stopped in stop, together with the plugins.
     */
    private static FKeycloakStandIn sServer;

    @BeforeAll
    static void start() throws Exception {
        FTestApp.workbench();
        // Each array gives a user, a password and, optionally, a comma-separated grant list;
        // "guest" has no grants.
        sServer = FTestApp.signIn(new String[] { "lab", "bench", "workbench.user.measure,workbench.user.feature.read" },
                new String[] { "guest", "guest" });
    }

    @AfterAll
    static void stop() {
        sServer.stop();
        FTestApp.stopPlugins();
    }

    @Test
    void theBenchOpensFromItsActionAfterSignInAndOpensItsDeviceTabs() throws Exception {
        ((FWorkbench2) FApp.App).getAuth().checkCredentials("guest", "guest");
        FView tRefused = FTestApp.show("measure_show");
        try {
            assertEquals(0, ((FMeasureView) tRefused).mToolBar.getItemCount()); // no grant, no bench
        } finally {
            tRefused.dispose();
        }
        FView tView = openBench();
        try {
            List<String> tTabs = new ArrayList<>();
            // Each toolbar item is pressed in order, so each one must open its own tab, and the
            // tab order must match the toolbar order.
            for (ToolItem tItem : ((FMeasureView) tView).mToolBar.getItems()) {
                tTabs.add(tItem.getText());
                tItem.notifyListeners(SWT.Selection, new Event());
                pump();
            }
            assertEquals(List.of("Turn Desk", "HM8143", "VT4004", "ResultView", "IEEE_Device", "SDP2485"), tTabs);
            CTabFolder tFolder = all(tView.getShell(), CTabFolder.class).get(0);
            assertEquals(tTabs, Arrays.stream(tFolder.getItems()).map(CTabItem::getText).toList());
            // the IEEE device list: the GPIB bus has no instrument
            Table tDevices = get(((FMeasureView) tView).mDeviceIeeeList, "mTable");
            assertEquals(List.of("adress", "model", "version", "vendor"),
                    Arrays.stream(tDevices.getColumns()).map(c -> c.getText()).toList());
            assertEquals(0, tDevices.getItemCount());
        } finally {
            tView.dispose();
        }
    }

    @Test
    void theCommandServerAnswersALoopbackClient() throws Exception {
        FView tView = openBench();
        try {
            tab(tView, "IEEE_Device");
            // A read timeout of 5 s keeps a missing answer from blocking the test.
            try (Socket tClient = new Socket(InetAddress.getLoopbackAddress(), 9999)) {
                tClient.setSoTimeout(5000);
                BufferedReader tIn = new BufferedReader(new InputStreamReader(tClient.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream tOut = tClient.getOutputStream();
                assertEquals("Jallefen Measure Server", tIn.readLine());
                // Address 2 is valid but nothing answers there; address 33 is refused as invalid
                // before any bus access.
                tOut.write("2,true=*IDN?\r\n".getBytes(StandardCharsets.US_ASCII));
                assertEquals("IEEE : device not reachable", tIn.readLine());
                tOut.write("33,false=*RST\r\n".getBytes(StandardCharsets.US_ASCII));
                assertEquals("IEEE : addr not valid", tIn.readLine());
            }
            // the server listens on loopback only: this machine's other address is refused
            InetAddress tOther = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                    .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
            if (tOther != null) {
                assertThrows(ConnectException.class, () -> new Socket(tOther, 9999).close());
            }
        } finally {
            tView.dispose();
        }
        // Binding a new server socket to 9999 succeeds only once the bench's server has released
        // the port; the event loop is pumped until then.
        pumpUntil(() -> { // closing the bench closed the server
            try (ServerSocket tFree = new ServerSocket(9999)) {
                return true;
            } catch (java.io.IOException tEx) {
                return false;
            }
        });
    }

    @Test
    void theTurnDeskTurnsThroughTheLinkedPortAndTheResultGoesToTableAndPolarChart() throws Exception {
        FTestApp.plugin("port");
        int tPortNumber = freePort();
        // The port view listens on a free port, and the desk connects to it as a client.
        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        FView tView = openBench();
        try (Socket tDesk = new Socket(InetAddress.getLoopbackAddress(), tPortNumber)) {
            tab(tView, "IEEE_Device");
            FMeasureDevice_TurnDesk tTurnDesk = (FMeasureDevice_TurnDesk) tab(tView, "Turn Desk");
            // Links the bench's first link with the port view's first link, so the bench's desk
            // commands go out over the socket.
            FViewManager.getManager().attachViews(tView, 0, tPorts, 0);
            pump();
            // 45 degrees per step and 1 s per measurement, so three table rows hold 0, 45 and 90
            // degrees.
            spin(tTurnDesk, "move per stepp in grad", 45);
            spin(tTurnDesk, "time per measure", 1);
            StringBuilder tReceived = new StringBuilder();
            InputStream tFromBench = tDesk.getInputStream();
            click(tTurnDesk, "start");
            Table tTable = get(tTurnDesk, "mTable");
            pumpUntil(() -> tTable.getItemCount() >= 3);
            click(tTurnDesk, "stop"); // pauses the turn after this angle
            // Reads byte by byte until the second move command; this read has no socket timeout,
            // so only the class timeout of 60 s bounds it.
            while (!tReceived.toString().contains("@0m9875,500\r\n")) {
                tReceived.append((char) tFromBench.read());
            }
            assertTrue(tReceived.toString().startsWith("@0m4937,500\r\n"), tReceived.toString()); // 45° in desk steps
            assertEquals(List.of("0.0", "45.0", "90.0"), List.of(tTable.getItem(0).getText(0),
                    tTable.getItem(1).getText(0), tTable.getItem(2).getText(0)));
            XYDataset tData = ((PolarPlot) ((ChartComposite) get(tTurnDesk, "mChartPanel")).getChart().getPlot()).getDataset();
            // The polar chart holds four series, and the first has at least the three measured
            // angles.
            assertEquals(4, tData.getSeriesCount());
            assertTrue(tData.getItemCount(0) >= 3);

            // the report: "save" asks for the file in GTK's own dialog, answered here as a user types
            File tReport = new File(System.getProperty("java.io.tmpdir"), "turndesk" + System.nanoTime() + ".pdf");
            FTestApp.answerFileDialog(tReport.getPath().replace(".pdf", ""));
            click(tTurnDesk, "save");
            // Checks that the file exists and that its content begins with the PDF header.
            assertTrue(tReport.isFile() && new String(Files.readAllBytes(tReport.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            tReport.delete();
        } finally {
            tView.dispose();
            tPorts.dispose();
        }
    }

    @Test
    void theClimateChamberIsSetAndReadThroughTheLinkedPort() throws Exception {
        FTestApp.plugin("port");
        int tPortNumber = freePort();
        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        FView tView = openBench();
        try (Socket tChamber = new Socket(InetAddress.getLoopbackAddress(), tPortNumber)) {
            FMeasureDevice_VT4004 tVT4004 = (FMeasureDevice_VT4004) tab(tView, "VT4004");
            FViewManager.getManager().attachViews(tView, 0, tPorts, 0);
            pump();
            Button tStartStop = get(tVT4004, "mButtonVt4004StartStop");
            // Pressing start relabels the button "Stop" and sends one CR-terminated command line
            // to the chamber.
            tStartStop.notifyListeners(SWT.Selection, new Event());
            assertEquals("Stop", tStartStop.getText());
            assertEquals("$00E 0020.0 0000.0 0000.0 0000.0 0000.0 010100000000111", readUntilCr(tChamber.getInputStream()));

            // the chamber's state: ambient and DUT temperature; 90 characters with the CR
            String tState = String.format("%-89s", "$00 0023.5 0000.0 0031.2 0000.0 0000.0 0000.0 0000.0 0000.0 0000.0 0100");
            tChamber.getOutputStream().write((tState + "\r").getBytes(StandardCharsets.US_ASCII));
            Text tAmbient = get(tVT4004, "mTextTempIST");
            // The reply is parsed asynchronously, so the event loop is pumped until the ambient
            // field shows it.
            pumpUntil(() -> tAmbient.getText().startsWith("AMBIENT : 023"));
            assertTrue(((Text) get(tVT4004, "mTextTempIST_DUT")).getText().startsWith("DUT : 031"));

            tStartStop.notifyListeners(SWT.Selection, new Event());
            // Pressing again stops the chamber; this line differs from the start line only in its
            // flag field.
            assertEquals("$00E 0020.0 0000.0 0000.0 0000.0 0000.0 000000000000111", readUntilCr(tChamber.getInputStream()));
        } finally {
            tView.dispose();
            tPorts.dispose();
        }
    }

    // ----- harness -----

    /** Opens the bench as the user does, signing in through the login dialog the view asks for. */
    private static FView openBench() {
        FWorkbench2 tApp = (FWorkbench2) FApp.App;
        // Three cases: not signed in, where the view's own request for sign-in gets answered;
        // signed in without the grant, where login is repeated; and already granted, where nothing
        // is done.
        if (!tApp.getAuth().checkLogin()) {
            // The answer is scheduled before the sign-in is triggered, so the timer can fire while
            // the dialog is open.
            answerLogin("lab", "bench"); // the view asks for the sign-in
        } else if (!tApp.getAuth().checkGrant("workbench.user.measure")) {
            answerLogin("lab", "bench");
            tApp.getAuth().login(); // signed in without the grant: sign in again, as with the Login button
        }
        FTestApp.plugin("measure");
        FView tView = FTestApp.show("measure_show");
        assertTrue(tView instanceof FMeasureView);
        return tView;
    }

    /** Fills the next login dialog with a user and a password and presses Login. */
    private static void answerLogin(String pUser, String pPassword) {
        Display tDisplay = Display.getDefault();
        // A snapshot of the open shells, so that only a newly opened shell with the login title
        // gets filled in.
        Set<Shell> tBefore = Set.of(tDisplay.getShells());
        tDisplay.timerExec(300, new Runnable() {
            public void run() {
                for (Shell tShell : tDisplay.getShells()) {
                    if (!tBefore.contains(tShell) && tShell.getText().equals("Please Enter your Credentials!")) {
                        List<Text> tTexts = all(tShell, Text.class);
                        tTexts.get(0).setText(pUser);
                        tTexts.get(1).setText(pPassword);
                        button(tShell, "Login").notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                // The dialog was not found yet; check again in 300 ms.
                tDisplay.timerExec(300, this);
            }
        });
    }

    /** Presses the bench's toolbar button of a device; returns the device tab it opened. */
    private static Object tab(FView pView, String pDevice) {
        // Presses every item labelled pDevice, pumps, and returns the control of the selected tab,
        // which callers cast to the device type.
        for (ToolItem tItem : ((FMeasureView) pView).mToolBar.getItems()) {
            if (tItem.getText().equals(pDevice)) {
                tItem.notifyListeners(SWT.Selection, new Event());
            }
        }
        pump();
        CTabFolder tFolder = all(pView.getShell(), CTabFolder.class).get(0);
        return tFolder.getSelection().getControl();
    }

    private static void spin(FMeasureDevice_TurnDesk pDevice, String pToolTip, int pValue) {
        // The spinner is found by its tooltip; get throws if no spinner has that tooltip.
        Spinner tSpinner = all(pDevice, Spinner.class).stream().filter(s -> pToolTip.equals(s.getToolTipText()))
                .findFirst().get();
        tSpinner.setSelection(pValue);
        tSpinner.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Collects characters up to the first CR; the CR itself is not returned.
     */
    private static String readUntilCr(InputStream pIn) throws Exception {
        StringBuilder tLine = new StringBuilder();
        for (int tChar = pIn.read(); tChar != '\r'; tChar = pIn.read()) {
            tLine.append((char) tChar);
        }
        return tLine.toString();
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback to get a free port number, then closes the socket so the port
        // view can bind the same port.
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return tFree.getLocalPort();
        }
    }
}
