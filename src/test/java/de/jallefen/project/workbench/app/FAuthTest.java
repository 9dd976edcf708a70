package de.jallefen.project.workbench.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.plugins.FTestApp;
import de.jallefen.stubs.FKeycloakStandIn;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login against the local Keycloak stand-in, with the settings node <code>auth</code> pointing at it (needs a display). */
class FAuthTest {
    private static FKeycloakStandIn sServer;
    private static Shell sShell;

    @BeforeAll
    static void start() throws IOException {
        sServer = FTestApp.signIn(new String[] { "alice", "right", "workbench.user.measure,workbench.user.feature.read" });
        // The shared parent shell for every FAuth; it is disposed after all tests.
        sShell = new Shell(Display.getDefault());
    }

    @AfterAll
    static void stop() {
        sShell.dispose();
        sServer.stop();
    }

    @Test
    void rightPasswordGivesGrantsAndUser() {
        FAuth tAuth = new FAuth(sShell);
        tAuth.checkCredentials("alice", "right");
        assertTrue(tAuth.checkLogin());
        assertTrue(tAuth.checkGrant("workbench.user.measure"));
        // A grant that is not in the user's comma-separated list is refused.
        assertFalse(tAuth.checkGrant("workbench.admin"));
        // the next login dialog is filled with the signed-in user: read it, then close the dialog
        String[] tUser = new String[1];
        // The timer runs while login() waits in its dialog; closing every child shell lets login()
        // return.
        sShell.getDisplay().timerExec(300, () -> {
            for (Shell tDialog : sShell.getShells()) {
                // tUser ends up with the first Text of the last child shell, which is the user
                // field when one dialog is open.
                tUser[0] = firstText(tDialog);
                tDialog.close();
            }
        });
        tAuth.login();
        assertEquals("alice", tUser[0]);
    }

    @Test
    void wrongPasswordIsRefused() {
        FAuth tAuth = new FAuth(sShell);
        // FAuth shows a native error box: press Escape until it is gone
        boolean[] tDone = new boolean[1];
        Display tDisplay = sShell.getDisplay();
        // The Runnable re-schedules itself, so Escape is sent every 300 ms for as long as
        // checkCredentials blocks; a native box is not an SWT Shell, so OS key events are how it
        // gets closed here.
        Runnable tEscape = new Runnable() {
            public void run() {
                if (!tDone[0]) {
                    Event tKey = new Event();
                    tKey.type = SWT.KeyDown;
                    tKey.keyCode = SWT.ESC;
                    // post puts the events into the OS queue, so they reach the native box;
                    // KeyDown and then KeyUp on the same Event object make one full key press.
                    tDisplay.post(tKey);
                    tKey.type = SWT.KeyUp;
                    tDisplay.post(tKey);
                    tDisplay.timerExec(300, this);
                }
            }
        };
        tDisplay.timerExec(300, tEscape);
        tAuth.checkCredentials("alice", "wrong");
        // Ends the chain: the next scheduled run sees the flag and returns without posting.
        tDone[0] = true;
        assertFalse(tAuth.checkLogin());
    }

    /**
     * A depth-first search that returns the text of the first Text control, or null when the tree
     * has none.
     */
    private static String firstText(Control pControl) {
        if (pControl instanceof Text) {
            return ((Text) pControl).getText();
        }
        if (pControl instanceof Composite) {
            for (Control tChild : ((Composite) pControl).getChildren()) {
                String tText = firstText(tChild);
                if (tText != null) {
                    return tText;
                }
            }
        }
        return null;
    }
}
