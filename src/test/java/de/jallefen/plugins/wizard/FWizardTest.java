package de.jallefen.plugins.wizard;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.click;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.abort;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.plugins.wizard.pages.EWizardPageId;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.stubs.FKeycloakStandIn;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The setup wizard in the Workbench, behind the Login (the Keycloak stand-in grants the wizard's feature): opened
 * from its action, it walks welcome → serial port → send; the port is a socat pty in the project's device folder
 * <code>/dev/jallefen</code> whose other end is the simulator's TCP connection; the commands of the design's file
 * are sent and answered; "Finish and Open" loads the telematics profile.
 */
@Timeout(120)
class FWizardTest {
    private static FKeycloakStandIn sServer;

    @BeforeAll
    static void start() throws Exception {
        FTestApp.workbench(); // the wizard asks the Workbench's Login
        sServer = FTestApp.signIn(new String[] { "alice", "right", "workbench.user.feature.read" });
        FTestApp.plugin("wizard");
    }

    @AfterAll
    static void stop() {
        FTestApp.stopPlugins();
        sServer.stop();
    }

    @Test
    void wizardSendsTheCommandsToTheDeviceAndLoadsTheTelematicsProfile() throws Exception {
        Path tLink = Path.of("/dev/jallefen/ttyWizardTest");
        try {
            Files.createDirectories(tLink.getParent());
        } catch (IOException tE) {
            abort("no device folder /dev/jallefen");
        }
        int tPortNumber;
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        Process tSocat = null;
        FSimCreator tSim = null;
        try {
            try {
                tSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tLink,
                    "tcp-listen:" + tPortNumber + ",bind=127.0.0.1,reuseaddr").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException tE) {
                abort("socat is missing");
            }
            pumpUntil(() -> Files.exists(tLink));
            String tImei = FSimBaseDevice.createIMEI(301);
            File tConf = new File("tmp/" + tImei + ".conf");
            tConf.delete();
            tSim = new FSimCreator("127.0.0.1", tPortNumber, "PLAIN", 1, 301, 50);
            tSim.start();

            /* the wizard's action: the Login asks, alice has the grant */
            FWizardView tWizard = (FWizardView) drive(() -> FTestApp.show("wizard_show"), login("alice"));
            assertTrue(!tWizard.isDisposed() && tWizard.isVisible());
            assertEquals(EWizardPageId.WELCOME_WIZARD, tWizard.getCurrentPage().getId());
            click(tWizard, "Next >");
            assertEquals(EWizardPageId.SERIAL_PORT_SELECTION, tWizard.getCurrentPage().getId());

            /* the pty is offered among the ports */
            Combo tPorts = all(tWizard.getContentPane(), Combo.class).get(0);
            assertTrue(Arrays.asList(tPorts.getItems()).contains(tLink.toString()), Arrays.toString(tPorts.getItems()));
            tPorts.select(tPorts.indexOf(tLink.toString()));
            tPorts.notifyListeners(SWT.Selection, new Event());
            click(tWizard, "Next >");
            assertEquals(EWizardPageId.SEND_COMMANDS_VIEW, tWizard.getCurrentPage().getId());

            /* back to the port page and on again: the port opened before is closed first, so it opens again */
            tWizard.doPrevious().run();
            assertEquals(EWizardPageId.SERIAL_PORT_SELECTION, tWizard.getCurrentPage().getId());
            drive(() -> click(tWizard, "Next >"), Shell::close);
            assertEquals(EWizardPageId.SEND_COMMANDS_VIEW, tWizard.getCurrentPage().getId());

            /* Finish: the sending window counts the answered commands, then "Finish and Open" */
            String[] tProgress = new String[1];
            drive(() -> click(tWizard, "Finish"), pShell -> {
                Label tCount = all(pShell, Label.class).stream().filter(l -> l.getText().matches("\\d+/\\d+")).findFirst()
                    .orElse(null);
                if (tCount != null && tCount.getText().equals("4/4")) {
                    tProgress[0] = tCount.getText();
                    click(pShell, "Finish and Open");
                }
            });
            assertEquals("4/4", tProgress[0]);
            assertTrue(tWizard.isDisposed());
            assertEquals("telematics", FApp.AppDb.getProfile().getId());
            String tSaved = Files.readString(tConf.toPath());
            assertTrue(tSaved.contains("Telematics") && tSaved.contains("internet"), tSaved);
        } finally {
            if (tSim != null) {
                tSim.stop();
            }
            if (tSocat != null) {
                tSocat.destroy();
                tSocat.waitFor();
            }
            Files.deleteIfExists(tLink);
        }
    }

    // ----- harness -----

    private interface Work<T> {
        T run() throws Exception;
    }

    /** @return an answer to the Login dialog: the user with the password "right" */
    private static Consumer<Shell> login(String pUser) {
        return pShell -> {
            List<Text> tFields = all(pShell, Text.class);
            if (tFields.size() == 2) {
                tFields.get(0).setText(pUser);
                tFields.get(1).setText("right");
                click(pShell, "Login");
            }
        };
    }

    /** Runs work that opens modal windows; a timer hands each new window (not a view) to the answer until it is gone. */
    private static <T> T drive(Work<T> pWork, Consumer<Shell> pAnswer) {
        Display tDisplay = Display.getDefault();
        List<Shell> tBefore = Arrays.asList(tDisplay.getShells());
        boolean[] tDone = new boolean[1];
        tDisplay.timerExec(200, new Runnable() {
            public void run() {
                if (tDone[0]) {
                    return;
                }
                tDisplay.timerExec(200, this);
                for (Shell tShell : tDisplay.getShells()) {
                    if (!tBefore.contains(tShell) && !(tShell instanceof FView) && tShell.isVisible()) {
                        pAnswer.accept(tShell);
                    }
                }
            }
        });
        try {
            T tResult = pWork.run();
            pump();
            return tResult;
        } catch (Exception tE) {
            throw new AssertionError(tE);
        } finally {
            tDone[0] = true;
        }
    }

    private static void drive(Runnable pWork, Consumer<Shell> pAnswer) {
        drive(() -> {
            pWork.run();
            return null;
        }, pAnswer);
    }
}
