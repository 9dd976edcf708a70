/*
 * Drives the script console end to end. The test opens the console view, attaches a fake device
 * link to its first downlink, loads a BeanShell script through setScript, fires the Run button's
 * selection listeners, then pumps the event loop until the output shows "> done". The fake device
 * answers only a version query, and answers from a new thread, so the reply arrives while the
 * script waits in receive. A second run switches the type to Lua and waits for a later "> done" or
 * any "> error".
 */
package de.jallefen.plugins.script;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The script console opened through its action runs a BeanShell script that sends a command to a device (an
 * {@link FLink} attached to the console's downlink, where a port would be) and prints the device's answer; the view
 * shows the sent command, the received line and the script's print. A Lua script runs through the Lua engine too.
 */
class FScriptConsoleTest {

    @AfterAll
    static void stopPlugins() {
        // Runs once after all tests of the class and undoes the plugin start made in the test
        // below.
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void aScriptTalksToTheLinkedDeviceAndItsOutputShows() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("script");
        FView tView = FTestApp.show("script_show");
        assertEquals("script_show", tView.getConfigNode().property("create"));
        FScriptConsole tConsole = all(tView, FScriptConsole.class).get(0);
        Button tRun = FTestApp.button(tConsole, "Run");
        List<StyledText> tTexts = all(tConsole, StyledText.class);
        StyledText tOutput = tTexts.get(tTexts.size() - 1); // below the editor's tabs
        // A one-element array lets the lambda below refer to the very link it is passed to, since
        // a local variable cannot be read inside its own initializer.
        FLink[] tDevice = new FLink[1];
        tDevice[0] = new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            // All remaining bytes are read as ISO-8859-1, so each byte maps to one char; only
            // writes starting with the version query get an answer, and any other write is
            // consumed and ignored.
            if (new String(tBytes, StandardCharsets.ISO_8859_1).startsWith("$PFAL,Sys.Device.Version")) {
                // The answer goes out from a new thread, so the receive callback returns before
                // the reply is sent back.
                new Thread(() -> {
                    try {
                        tDevice[0].send("$OK:VERSION=1.2\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException tEx) {
                        // IOException is wrapped unchecked because Runnable.run cannot throw it;
                        // it ends only that thread.
                        throw new IllegalStateException(tEx);
                    }
                }).start();
            }
        });
        // The fake link sits on the console's first downlink where a port would be, so
        // console.send reaches the handler above.
        tView.getControl().getDownlinks().get(0).attach(tDevice[0]);

        // The Java escapes \\r\\n put \r\n into the script text, and the script's own string
        // literal turns that into CR LF.
        tConsole.setScript("console.send(\"$PFAL,Sys.Device.Version\\r\\n\");\n"
                + "String tAnswer = console.receive(5000);\n"
                + "print(\"answer \" + tAnswer);\n");
        tRun.notifyListeners(SWT.Selection, new Event());
        pumpUntil(() -> tOutput.getText().contains("> done"));
        String tText = tOutput.getText();
        assertTrue(tText.contains("> $PFAL,Sys.Device.Version"), tText);
        assertTrue(tText.contains("< $OK:VERSION=1.2"), tText);
        assertTrue(tText.contains("answer $OK:VERSION=1.2"), tText);

        tConsole.setType(EScriptTypes.LUA);
        tConsole.setScript("print('lua ' .. (6 * 7))");
        // Waits for Run to be enabled again before the second click.
        pumpUntil(() -> tRun.isEnabled());
        tRun.notifyListeners(SWT.Selection, new Event());
        // && binds tighter than ||, so the wait ends when a "> done" follows "> run LUA", or as
        // soon as any "> error" appears; comparing lastIndexOf with indexOf keeps the first run's
        // "> done" from ending the wait.
        pumpUntil(() -> tOutput.getText().contains("> run LUA")
                && tOutput.getText().lastIndexOf("> done") > tOutput.getText().indexOf("> run LUA")
                || tOutput.getText().contains("> error"));
        // 6 * 7 gives 42, and Lua's .. joins it into "lua 42".
        assertTrue(tOutput.getText().contains("lua 42"), tOutput.getText());
        tView.dispose();
    }
}
