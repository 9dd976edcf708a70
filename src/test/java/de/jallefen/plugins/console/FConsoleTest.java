package de.jallefen.plugins.console;

import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.key;
import static de.jallefen.plugins.FTestApp.pump;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static de.jallefen.plugins.FTestApp.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.com.FLink;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.console.settings.FConsoleColors;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;
import de.jallefen.view.FViewManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The terminal: a console opened through its plugin action, joined to a device stand-in (an {@link FLink}
 * attached to the console's downlink, where a port would be). Keys are posted to the console's entry as the
 * display would deliver them. Runs in the Workbench if one runs in this JVM, else in a bare {@link FTestApp}.
 */
class FConsoleTest {
    private static FConsolePlugin sPlugin;

    private FConsoleView mView;
    private FConsoleControl mControl;
    private FLink mDevice;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    @BeforeAll
    static void startApp() {
        FTestApp.ensure();
        sPlugin = (FConsolePlugin) FTestApp.plugin("console");
    }

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @BeforeEach
    void openConsole() {
        mView = open();
        mControl = (FConsoleControl) mView.getControl();
        mDevice = new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            synchronized (mReceived) {
                mReceived.writeBytes(tBytes);
            }
        });
        mControl.getDownlinks().get(0).attach(mDevice);
    }

    @AfterEach
    void closeConsole() {
        if (!mView.isDisposed()) {
            mView.dispose();
        }
        pump();
    }

    @Test
    void pluginActionOpensAndProfileRestoresConsoles() {
        int tCounter = sPlugin.getViewCounter();
        FConsoleView tView = open();
        assertEquals("Terminal " + tCounter, tView.getCaption());
        assertEquals(tCounter + 1, sPlugin.getViewCounter());
        assertEquals("cmdconsole_show", tView.getConfigNode().property("create"));
        assertEquals("console", tView.getConfigNode().property("plugin"));
        assertTrue(FViewManager.getManager().getViews().contains(tView));
        tView.dispose();
        assertFalse(FViewManager.getManager().getViews().contains(tView));

        /* a console saved in the profile with two panes, as FViewManager.loadViews() hands it over */
        FNode tSaved = FApp.AppDb.getProfile().node("gui", "views", "900");
        tSaved.putProperty("plugin", "console");
        tSaved.putProperty("create", "cmdconsole_show");
        tSaved.node("panels", "1").putProperty("filterText", "GPRMC");
        tSaved.node("panels", "2");
        FConsoleView tRestored = (FConsoleView) sPlugin.loadView(tSaved);
        try {
            assertEquals(900, tRestored.getViewNumber());
            List<FSimpleConsolePane> tPanes = get(tRestored, "mTextPanes");
            assertEquals(2, tPanes.size());
            assertEquals("GPRMC", tPanes.get(0).mFilterText.getText());
        } finally {
            tRestored.dispose();
        }
    }

    @Test
    void typedCommandGoesDownWithPrefixChecksumAndLineEnd() {
        type("hello\r");
        assertEquals("hello\r\n", received());
        assertEquals("hello", consoleText(pane(0)));

        /* PFAL and CRC boxes: "$PFAL," is put in front (once) and "*hh" (NMEA XOR) behind */
        select(get(mView, "mPFAL"), true);
        select(get(mView, "mCRC"), true);
        type("MSG.Version\r");
        assertEquals("$PFAL,MSG.Version*1A\r\n", received());
        type("$PFAL,Cnf.Show\r");
        assertEquals("$PFAL,Cnf.Show*" + xor("PFAL,Cnf.Show") + "\r\n", received());

        /* without <LF> from the settings menu only <CR> ends the command */
        select(get(mView, "mSendLfItem"), false);
        type("IO.Get\r");
        assertEquals("$PFAL,IO.Get*" + xor("PFAL,IO.Get") + "\r", received());
        assertTrue(consoleText(pane(0)).endsWith("$PFAL,IO.Get*" + xor("PFAL,IO.Get")));
    }

    @Test
    void deviceLinesShowInThePanesInTheirColours() throws Exception {
        /* the device answers on its own thread, in pieces, as a port would hand the bytes on */
        Thread tDevice = new Thread(() -> {
            try {
                mDevice.send(bytes("$<MSG.Version>\r\n$Hardware: FOX3"));
                mDevice.send(bytes("-V rev:19\r\n$SUCCESS\r\n$<end>\r\n$GPEVENT: IO.Bearing\r\n"));
            } catch (Exception tEx) {
                throw new RuntimeException(tEx);
            }
        });
        tDevice.start();
        tDevice.join();
        FSimpleConsolePane tPane = pane(0);
        pumpUntil(() -> consoleText(tPane).contains("GPEVENT"));
        assertEquals("$<MSG.Version>\r\n$Hardware: FOX3-V rev:19\r\n$SUCCESS\r\n$<end>\r\n$GPEVENT: IO.Bearing",
                consoleText(tPane));

        type("IO.Get\r");
        StyledText tConsole = get(tPane, "mConsole");
        String tText = tConsole.getText();
        assertEquals(FConsoleColors.EVENT, tConsole.getStyleRangeAtOffset(tText.indexOf("$GPEVENT")).foreground);
        assertEquals(FConsoleColors.OTHERS, tConsole.getStyleRangeAtOffset(tText.indexOf("$SUCCESS")).foreground);
        assertEquals(SWT.BOLD, tConsole.getStyleRangeAtOffset(tText.indexOf("IO.Get")).fontStyle);
    }

    @Test
    void viewsAboveTheConsoleTalkThroughIt() throws Exception {
        ByteArrayOutputStream tAbove = new ByteArrayOutputStream();
        FLink tView = new FLink(pBuffer -> {
            byte[] tBytes = new byte[pBuffer.remaining()];
            pBuffer.get(tBytes);
            tAbove.writeBytes(tBytes);
        });
        tView.attach(mControl.getUplinks().get(0));
        tView.send(bytes("$PFAL,Sys.Info\r\n"));
        assertEquals("$PFAL,Sys.Info\r\n", received());
        mDevice.send(bytes("$SUCCESS\r\n"));
        pump();
        assertEquals("$SUCCESS\r\n", tAbove.toString(StandardCharsets.ISO_8859_1));
        StyledText tConsole = get(pane(0), "mConsole");
        assertEquals("$PFAL,Sys.Info\r\n$SUCCESS", tConsole.getText());
        assertEquals(SWT.BOLD, tConsole.getStyleRangeAtOffset(0).fontStyle);
    }

    @Test
    void paneFiltersShowOnlyMatchingDeviceLines() throws Exception {
        FSimpleConsolePane tAll = pane(0);
        click(get(mView, "mToolBar"), 0); // "Add": a second pane
        FSimpleConsolePane tFiltered = pane(1);

        tFiltered.mFilterText.setText("success || <END");
        select(tFiltered.mFilterEnable, true);
        mDevice.send(bytes("$<Cnf.Show>\r\n$GPS.Fix=1\r\n$SUCCESS\r\n$<end>\r\n"));
        pump();
        assertEquals("$SUCCESS\r\n$<end>", consoleText(tFiltered));
        assertEquals("$<Cnf.Show>\r\n$GPS.Fix=1\r\n$SUCCESS\r\n$<end>", consoleText(tAll));

        /* regular expression filter, matched against the line without its line end */
        tFiltered.clear();
        tFiltered.setFilterType(IConsole.FILTER_REGEXP);
        tFiltered.mFilterText.setText("\\$GPS\\.\\S+=\\d");
        mDevice.send(bytes("$GPS.Fix=1\r\n$GPS.Fix=x\r\n$SUCCESS\r\n"));
        pump();
        assertEquals("$GPS.Fix=1", consoleText(tFiltered));

        /* filter off: every line */
        select(tFiltered.mFilterEnable, false);
        mDevice.send(bytes("$SUCCESS\r\n"));
        pump();
        assertEquals("$GPS.Fix=1\r\n$SUCCESS", consoleText(tFiltered));
    }

    @Test
    void hexViewOfPaneAndDetailsLine() throws Exception {
        FSimpleConsolePane tPane = pane(0);
        tPane.mBinaryLink.notifyListeners(SWT.MouseDown, new Event());
        mDevice.send(bytes("AB\r\n"));
        pump();
        assertTrue(consoleText(tPane).matches("41 42 0D 0A +AB\\.\\."), consoleText(tPane));

        /* details: the entry is shown as hex while typing, and a hex line typed there is sent as its bytes */
        Button tDetails = mView.mDetailsButton;
        select(tDetails, true);
        StyledText tEntry = get(mView, "mEntry");
        StyledText tHex = get(mView, "mHexText");
        tEntry.notifyListeners(SWT.FocusIn, new Event());
        type("OK");
        assertEquals("4F 4B", tHex.getText());
        tEntry.notifyListeners(SWT.FocusOut, new Event());
        tEntry.setText("");

        select(get(mView, "mPFAL"), true);
        tHex.notifyListeners(SWT.FocusIn, new Event());
        tHex.setText("49 4F 2E 47 65 74 B0");
        assertEquals("IO.Get\u00B0", tEntry.getText());
        key(tHex, '\r', SWT.CR, 0);
        assertEquals("$PFAL,IO.Get\u00B0\r\n", received());
    }

    @Test
    void everyLineGetsATimestamp() throws Exception {
        FSimpleConsolePane tPane = pane(0);
        mDevice.send(bytes("$first\r\n$second\r\n"));
        type("third\r");
        pump();
        assertEquals(3, lines(tPane).length);
        assertTimestamps(tPane, 3);

        tPane.clear();
        mDevice.send(bytes("$after clear\r\n"));
        pump();
        assertTimestamps(tPane, 1);

        /* settings menu: timestamps off removes the column */
        select(get(mView, "mTimestampItem"), false);
        List<?> tSideBars = get(tPane, "mSideBars");
        assertTrue(tSideBars.isEmpty());
        assertEquals("0", mView.getConfigNode().property("showTimestamp"));
    }

    @Test
    void arrowKeysWalkTheHistory() {
        StyledText tEntry = get(mView, "mEntry");
        type("first\r");
        type("second\r");
        key(tEntry, 0, SWT.ARROW_UP, 0);
        assertEquals("second", tEntry.getText());
        key(tEntry, 0, SWT.ARROW_UP, 0);
        assertEquals("first", tEntry.getText());
        key(tEntry, 0, SWT.ARROW_UP, 0);
        assertEquals("first", tEntry.getText());
        key(tEntry, 0, SWT.ARROW_DOWN, 0);
        assertEquals("second", tEntry.getText());
        key(tEntry, 0, SWT.ARROW_DOWN, 0);
        assertEquals("", tEntry.getText());
    }

    @Test
    void ctrlCAndCtrlZAreSentWithLineEnd() {
        StyledText tEntry = get(mView, "mEntry");
        key(tEntry, 3, 'c', SWT.CTRL);
        assertEquals("\u0003\r\n", received());
        key(tEntry, 26, 'z', SWT.CTRL);
        assertEquals("\u001A\r\n", received());
    }

    @Test
    void clearEmptiesAndStopHoldsThePanes() throws Exception {
        mDevice.send(bytes("$one\r\n"));
        pump();
        mView.clear(); // what the Workbench's "Clear All Views" does
        assertEquals("", consoleText(pane(0)));

        mDevice.send(bytes("$two\r\n"));
        pump();
        click(get(mView, "mToolBar"), 1); // "Clear All"
        assertEquals("", consoleText(pane(0)));

        ToolItem tStopAll = get(mView, "mBlockAll");
        tStopAll.setSelection(true);
        tStopAll.notifyListeners(SWT.Selection, new Event());
        mDevice.send(bytes("$held\r\n"));
        pump();
        assertEquals("", consoleText(pane(0)));
        tStopAll.setSelection(false);
        tStopAll.notifyListeners(SWT.Selection, new Event());
        mDevice.send(bytes("$three\r\n"));
        pump();
        assertEquals("$three", consoleText(pane(0)));
    }

    @Test
    void settingsPanesNamedInTheConfigOpen() throws Exception {
        Shell tShell = new Shell(Display.getDefault());
        try {
            for (FNode tNode : allNodes(sPlugin.getNode().getNode("console"))) {
                Object tPane = Class.forName(tNode.property("pane")).getConstructor(Composite.class).newInstance(tShell);
                assertTrue(tPane instanceof FAbstractSettingsPane, tNode.property("pane"));
            }
        } finally {
            tShell.dispose();
        }
    }

    // -- helpers -------------------------------------------------------------

    private static FConsoleView open() {
        return (FConsoleView) FTestApp.show("cmdconsole_show");
    }

    private static List<FNode> allNodes(FNode pNode) {
        List<FNode> tNodes = new java.util.ArrayList<>(List.of(pNode));
        for (FNode tChild : pNode.getAllNodes()) {
            tNodes.addAll(allNodes(tChild));
        }
        return tNodes;
    }

    private FSimpleConsolePane pane(int pIndex) {
        List<FSimpleConsolePane> tPanes = get(mView, "mTextPanes");
        return tPanes.get(pIndex);
    }

    /** Posts the keys of a text to the entry; '\r' is the Enter key. */
    private void type(String pText) {
        FTestApp.type(get(mView, "mEntry"), pText);
    }

    private static void click(org.eclipse.swt.widgets.ToolBar pToolBar, int pIndex) {
        pToolBar.getItem(pIndex).notifyListeners(SWT.Selection, new Event());
        pump();
    }

    private String received() {
        pump();
        synchronized (mReceived) {
            String tText = mReceived.toString(StandardCharsets.ISO_8859_1);
            mReceived.reset();
            return tText;
        }
    }

    private static String consoleText(FSimpleConsolePane pPane) {
        StyledText tConsole = get(pPane, "mConsole");
        return tConsole.getText();
    }

    private static String[] lines(FSimpleConsolePane pPane) {
        return consoleText(pPane).split("\r?\n", -1);
    }

    private static void assertTimestamps(FSimpleConsolePane pPane, int pLines) {
        List<?> tSideBars = get(pPane, "mSideBars");
        assertEquals(1, tSideBars.size());
        StyledText tColumn = get(tSideBars.get(0), "mText");
        assertEquals(pLines, lines(pPane).length);
        assertEquals(pLines, tColumn.getLineCount());
        for (int i = 0; i < pLines; i++) {
            assertTrue(tColumn.getLine(i).matches(" \\d\\d:\\d\\d:\\d\\d"), "line " + i + ": '" + tColumn.getLine(i) + "'");
        }
    }

    private static byte[] bytes(String pText) {
        return pText.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String xor(String pText) {
        int tSum = 0;
        for (char tChar : pText.toCharArray()) {
            tSum ^= tChar;
        }
        return String.format("%02X", tSum);
    }
}
