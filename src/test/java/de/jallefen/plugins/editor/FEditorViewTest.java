/*
 * Exercises the configuration editor through FTestApp in three tests, with the plugins stopped
 * once after the last one. Two tests write files to a temporary folder and build a profile node
 * under gui/views holding "plugin", an "editors" count and one "files N" path per tab. They hand
 * that node to the plugin's loadView so the tabs are restored from it. The third test opens a TCP
 * server in the port view, starts one simulated device against it, and links the editor to the
 * port. It then reads the device's configuration into a tab and sends it back. Private widgets and
 * counters (mReplace, mTabFolder, mSuccessCount, mErrorCount) are read through FTestApp.get.
 */
package de.jallefen.plugins.editor;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.get;
import static de.jallefen.plugins.FTestApp.pumpUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FTestApp;
import de.jallefen.plugins.device.devices.FSimBaseDevice;
import de.jallefen.plugins.device.devices.FSimCreator;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.view.FViewManager;
import de.jallefen.view.dialogs.FAutoCompletionEditor;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration editor: a device configuration file opens in a tab (as the profile reopens it), its comment
 * is coloured, find selects a word, and the file is saved back; the configuration read from the simulator through a linked port lands in a tab as <code>$PFAL,CNF.Set</code> lines,
 * which are then written back to it line by line.
 */
class FEditorViewTest {

    /**
     * Plugins loaded by FTestApp.plugin in these tests stay running across tests and are stopped
     * here once.
     */
    @AfterAll
    static void stopPlugins() {
        FTestApp.stopPlugins();
    }

    @Test
    @Timeout(60)
    void opensAFileAndSavesIt(@TempDir Path pDir) throws Exception {
        FTestApp.ensure();
        FEditorPlugin tPlugin = (FEditorPlugin) FTestApp.plugin("editor");
        // The "editor_show" action must yield an FEditorView. It is disposed at once because the
        // rest of the test uses a restored view.
        FView tNew = FTestApp.show("editor_show");
        assertTrue(tNew instanceof FEditorView);
        tNew.dispose();

        File tFile = pDir.resolve("device.conf").toFile();
        Files.writeString(tFile.toPath(), "// comment\n$PFAL,CNF.Set,GPRS.APN=internet\n", StandardCharsets.UTF_8);
        // Each test uses its own view id (9701, 9702), so their saved nodes do not share
        // properties.
        FNode tSaved = FApp.AppDb.getProfile().node("gui", "views", "9701");
        tSaved.putProperty("plugin", "editor");
        tSaved.putProperty("editors", 1);
        tSaved.putProperty("files 0", tFile.getPath());
        FEditorView tView = (FEditorView) tPlugin.loadView(tSaved);
        try {
            CTabFolder tTabs = tView.mTabFolder;
            assertEquals(1, tTabs.getItemCount());
            assertEquals("device.conf", tTabs.getSelection().getText().replace("*", ""));
            StyledText tText = (StyledText) tTabs.getSelection().getControl();
            assertEquals("// comment\n$PFAL,CNF.Set,GPRS.APN=internet\n", tText.getText());
            // Offset 0 lies inside "// comment", so its style range must use the comment colour.
            assertEquals(FEditorColors.COMMENT, tText.getStyleRangeAtOffset(0).foreground); // comment line coloured

            /* Ctrl+F: find "APN" */
            FFindReplaceView tFind = get(tView, "mReplace");
            tFind.showReplace(tText);
            tFind.getFindData().setText("APN");
            tFind.doFindNext(tText);
            // The selection is polled rather than checked at once, so a find that completes later
            // still passes.
            pumpUntil(() -> "APN".equals(tText.getSelectionText()));

            tText.setText("$PFAL,CNF.Set,GPRS.APN=other");
            tView.save(tText);
            // trim() allows the saved file to end with a line break.
            assertEquals("$PFAL,CNF.Set,GPRS.APN=other", Files.readString(tFile.toPath()).trim());
            assertEquals("device.conf", tTabs.getSelection().getText());
            // The path must still sit under "files 0" of the view's node for the profile to reopen
            // the same file.
            assertEquals(tFile.getPath(), tView.getConfigNode().property("files 0"));
        } finally {
            tView.dispose();
        }
    }

    @Test
    @Timeout(60)
    void aScriptTabHasTheBeanShellPane(@TempDir Path pDir) throws Exception {
        FTestApp.ensure();
        FEditorPlugin tPlugin = (FEditorPlugin) FTestApp.plugin("editor");
        File tConf = pDir.resolve("device.conf").toFile();
        File tScript = pDir.resolve("script.bsh").toFile();
        Files.writeString(tConf.toPath(), "$PFAL,CNF.Set,GPRS.APN=internet\n", StandardCharsets.UTF_8);
        Files.writeString(tScript.toPath(), "print(\"hello\");\n", StandardCharsets.UTF_8);
        FNode tSaved = FApp.AppDb.getProfile().node("gui", "views", "9702");
        tSaved.putProperty("plugin", "editor");
        tSaved.putProperty("editors", 2);
        tSaved.putProperty("files 0", tConf.getPath());
        tSaved.putProperty("files 1", tScript.getPath());
        FEditorView tView = (FEditorView) tPlugin.loadView(tSaved); // a profile with a script tab restores
        try {
            CTabFolder tTabs = tView.mTabFolder;
            assertEquals(2, tTabs.getItemCount());
            // The expected pane count equals the tab index: tab 1 (the .bsh file) shows one
            // FAutoCompletionEditor, and tab 0 shows none. setSelection alone does not fire
            // Selection, so the event is sent by hand.
            for (int tTab : new int[] {1, 0, 1}) { // the pane goes with the .conf tab and comes back with the .bsh tab
                tTabs.setSelection(tTab);
                tTabs.notifyListeners(SWT.Selection, new Event());
                List<FAutoCompletionEditor> tPane = all(tView, FAutoCompletionEditor.class);
                assertEquals(tTab, tPane.size());
                if (tTab == 1) { // its interpreter is up
                    // The "% " prompt in the pane's text shows that its interpreter has started.
                    pumpUntil(() -> all(tPane.get(0), StyledText.class).get(0).getText().contains("% "));
                }
            }
        } finally {
            tView.dispose();
        }
    }

    @Test
    @Timeout(60)
    void readsTheConfigurationFromTheSimulatorAndWritesItBack() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("port");
        FTestApp.plugin("editor");
        int tPortNumber;
        // The socket is closed right away; it only serves to obtain a free port number for the
        // port view's server to bind.
        try (ServerSocket tFree = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tPortNumber = tFree.getLocalPort();
        }
        String tImei = FSimBaseDevice.createIMEI(301);
        // Deletes tmp/<IMEI>.conf so no file from an earlier run exists for this IMEI.
        new File("tmp/" + tImei + ".conf").delete();

        FView tPorts = FTestApp.show("portview_show");
        FPortItem tItem = all(tPorts, FPortItem.class).get(0);
        Combo tType = get(tItem, "mPortTypeSelector");
        tType.select(tType.indexOf("TCP_SERVER"));
        // select(), setText() and setText() on the port field fire no listeners, so each change is
        // announced with the event that widget reacts to (Selection, then KeyUp).
        tType.notifyListeners(SWT.Selection, new Event());
        Combo tAddress = all(tPorts, Combo.class).get(1);
        tAddress.setText("127.0.0.1");
        tAddress.notifyListeners(SWT.Selection, new Event());
        Text tPort = all(tPorts, Text.class).get(0);
        tPort.setText(String.valueOf(tPortNumber));
        tPort.notifyListeners(SWT.KeyUp, new Event());
        Label tStart = get(tItem, "mLblStartStop");
        tStart.notifyListeners(SWT.MouseDown, new Event());
        assertTrue(tItem.isOpened());

        FSimCreator tSim = new FSimCreator("127.0.0.1", tPortNumber, "PLAIN", 1, 301, 50);
        FEditorView tEditor = null;
        try {
            tSim.start();
            Label tReceived = get(tItem, "mLblDnSpeed");
            // The received-count label leaving "0" shows that the simulator has connected and sent
            // data.
            pumpUntil(() -> !tReceived.getText().equals("0"));

            tEditor = (FEditorView) FTestApp.show("editor_show");
            // Links the editor's first link to the port view's first link, so readConfig's request
            // reaches the simulator through the port.
            FViewManager.getManager().attachViews(tEditor, 0, tPorts, 0);
            tEditor.readConfig();
            StyledText tText = (StyledText) tEditor.mTabFolder.getSelection().getControl();
            pumpUntil(() -> tText.getText().contains("$PFAL,CNF.Set,GPRS.APN=internet"));
            String tRead = tText.getText();
            // Every non-empty line read back must be a $PFAL,CNF.Set line; the assertion message
            // shows the whole text on failure.
            for (String tLine : tRead.split("\r?\n")) {
                assertTrue(tLine.isEmpty() || tLine.startsWith("$PFAL,CNF.Set,"), tRead);
            }

            /* ▶ writes it back line by line: each line gets $SUCCESS */
            int tLines = tRead.trim().split("\r?\n").length;
            // A final copy is needed for use inside the lambda below, since tEditor is reassigned.
            FEditorView tView = tEditor;
            tText.setSelection(0);
            // Loading starts at caret offset 0 and sends each line in turn. Successes plus errors
            // reaching the line count ends the wait, and then every line must have succeeded.
            tEditor.startLoading(tText);
            pumpUntil(() -> (Integer) get(tView, "mSuccessCount") + (Integer) get(tView, "mErrorCount") == tLines);
            assertEquals(tLines, (Integer) get(tView, "mSuccessCount"));
        } finally {
            // The simulator is stopped before the views are disposed, and the null check covers a
            // failure before the editor was shown.
            tSim.stop();
            if (tEditor != null) {
                tEditor.dispose();
            }
            tPorts.dispose();
        }
    }
}
