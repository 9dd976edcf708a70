/*
 * Opens the console view, logs at DEBUG, WARN and ERROR through the program's logger, and waits
 * until the ERROR text shows up. It then checks that the DEBUG line is absent and that each shown
 * line has its level colour at its start offset.
 */
package de.jallefen.plugins.output;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.plugins.FTestApp;
import de.jallefen.project.workbench.util.FColors;

import org.eclipse.swt.custom.StyledText;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The system console, opened through its plugin action: what the program logs shows in it, coloured by level;
 * what SLF4J leaves out (DEBUG under its default level INFO) does not.
 */
class FOutputViewTest {

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @Test
    void logLinesShowByLevel() {
        FTestApp.ensure();
        FTestApp.plugin("output");
        FOutputView tView = (FOutputView) FTestApp.show("output_show");
        StyledText tConsole = get(tView, "mConsole");
        FLogger tLogger = FLoggerFactory.getLogger("outputtest");

        // Placeholders are filled in, so the console shows "port 7 lost" and not the pattern.
        tLogger.debug("not shown {}", 1);
        tLogger.warn("disk {} full", "C:");
        tLogger.error("port {} lost", 7);
        pumpUntil(() -> tConsole.getText().contains("port 7 lost"));

        String tText = tConsole.getText();
        assertFalse(tText.contains("not shown"));
        // The offsets of the full formatted lines; the style range at each line start gives that
        // line's foreground colour.
        int tWarn = tText.indexOf("WARN outputtest - disk C: full\n");
        int tError = tText.indexOf("ERROR outputtest - port 7 lost\n");
        assertEquals(FColors.ORANGE, tConsole.getStyleRangeAtOffset(tWarn).foreground);
        assertEquals(FColors.RED, tConsole.getStyleRangeAtOffset(tError).foreground);
        tView.dispose();
    }
}
