package de.jallefen.plugins;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static de.jallefen.plugins.FTestApp.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.util.FGpsUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The README's PFAL round trip through the real classes: a port view with a TCP server port on 127.0.0.1, the
 * simulator (as its main starts it) connecting to it, a terminal linked to the port as the Connections window links
 * them; a command typed with PFAL and CRC gets the simulator's answer shown in the terminal.
 */
class FPfalRoundTripTest {

    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void typedCommandsGetTheSimulatorsAnswersInTheTerminal() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("port");
        FTestApp.plugin("console");
        int tPortNumber;
        // Binding port 0 on the loopback address lets the system pick a free port. The socket is
        // closed again at once so that the port view's server can bind that number.
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        String tImei = FSimBaseDevice.createIMEI(300);
        // The simulator then starts from its default configuration, which the "$GPRS.APN=internet"
        // line awaited below comes from.
        new File("tmp/" + tImei + ".conf").delete(); // the simulator's default configuration

        /* Ports: port type TCP_SERVER, server 127.0.0.1, the port number, ▶ */
        FView tPorts = FTestApp.openTcpServerPort(tPortNumber);
        FPortItem tItem = all(tPorts, FPortItem.class).get(0);
        assertEquals("127.0.0.1:" + tPortNumber, tItem.mLblPortname.getText());

        FSimCreator tSim = new FSimCreator("127.0.0.1", tPortNumber, "PLAIN", 1, 300, 50);
        FView tTerminal = null;
        try {
            tSim.start();
            Label tReceived = get(tItem, "mLblDnSpeed");
            // The down-speed label leaves "0" only once bytes have reached the port, so the
            // terminal is linked only after the simulator has logged in.
            pumpUntil(() -> !tReceived.getText().equals("0")); // the simulator's login came in

            /* Terminal, linked to the port: the terminal's down link to the port's up link */
            tTerminal = FTestApp.show("cmdconsole_show");
            // Index 0 on both sides: the terminal's first down link to the port view's first up
            // link, as the assertion below checks.
            FViewManager.getManager().attachViews(tTerminal, 0, tPorts, 0);
            assertTrue(tTerminal.getControl().getDownlinks().get(0).isAttached(tPorts.getControl().getUplinks().get(0)));

            select(get(tTerminal, "mPFAL"), true);
            select(get(tTerminal, "mCRC"), true);
            StyledText tEntry = get(tTerminal, "mEntry");
            List<?> tPanes = get(tTerminal, "mTextPanes");
            StyledText tPane = get(tPanes.get(0), "mConsole");
            FTestApp.type(tEntry, "Cnf.Show\r");
            // The answer comes over TCP from the simulator's own threads, so the display is pumped
            // until its last awaited line shows instead of waiting a fixed time.
            pumpUntil(() -> tPane.getText().contains("$GPRS.APN=internet"));
            String tText = tPane.getText();
            // The echoed command carries "*" and the checksum of the text between "$" and "*",
            // here of "PFAL,Cnf.Show".
            assertTrue(tText.contains("$PFAL,Cnf.Show*" + FGpsUtil.calc_check_sum("PFAL,Cnf.Show")), tText);
            assertTrue(tText.contains("$<Cnf.Show>") && tText.contains("$GSM.IMEI=" + tImei), tText);

            FTestApp.type(tEntry, "NoSuchCommand\r");
            // The test passes only once a "$SUCCESS" appears after the "not implemented" line that
            // answers the unknown command.
            pumpUntil(() -> tPane.getText().indexOf("$SUCCESS", tPane.getText().indexOf("$not implemented on virtual device")) > 0);
        } finally {
            // This runs even when an assertion fails, so the simulator is stopped and the port is
            // closed before the next test.
            tSim.stop();
            if (tTerminal != null) {
                tTerminal.dispose();
            }
            tPorts.dispose(); // closes the port
        }
        assertFalse(tItem.isOpened());
    }
}
