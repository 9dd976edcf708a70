/*
 * Exercises the main window on one FWorkbench2 that all tests share. The tests run in fixed @Order
 * because each relies on state left by earlier ones; for example, the "Test desk" file saved in
 * test 10 is deleted and must be rewritten in tests 13 and 14. start() empties the home, writes a
 * backup profile with device view 5, builds the app while answering the recovery question with
 * Yes, and calls the private startApp by reflection. Actions run through act and drive, where a
 * 300 ms timer records each new dialog and hands it the next answer. exits installs a
 * SecurityManager that turns System.exit into an exception.
 */
package de.jallefen.project.workbench.app;

import static de.jallefen.plugins.FTestApp.all;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.FPluginManager;
import de.jallefen.plugins.aes.FAesControl;
import de.jallefen.plugins.device.FDeviceView;
import de.jallefen.plugins.framework.FProfileManagerSettingsPane;
import de.jallefen.project.workbench.FConnectionView;
import de.jallefen.project.workbench.app.profile.FProfileManager;
import de.jallefen.view.FViewManager;
import de.jallefen.view.IView;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The jobs of the main window, on one FWorkbench2 started as main() starts it (without the event loop) in the
 * test root (<code>target/workbench</code>) with the home <code>target/home</code>. The home holds a backup
 * left by an unclean exit, so the start runs the recovery. Modal dialogs are answered by a timer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(90)
class FWorkbench2Test {
    /**
     * The single application, shared across tests in order.
     */
    private static FWorkbench2 sApp;
    private static Display sDisplay;
    private static File sHome;
    /**
     * The program's user folder .workbench in the home, where profiles and settings.cfg are
     * written.
     */
    private static File sUserApp;
    /**
     * Texts of the dialogs seen while the app was built; test 2 checks them.
     */
    private static List<String> sStartDialogs;

    @BeforeAll
    @Timeout(90)
    static void start() throws Exception {
        // user.home is the test home. It is emptied deepest first, because reverse path order puts
        // children before their parents and File.delete removes only empty folders; the walk
        // includes the root, which mkdirs then recreates.
        sHome = new File(System.getProperty("user.home"));
        if (sHome.exists()) {
            try (Stream<Path> tFiles = Files.walk(sHome.toPath())) {
                tFiles.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        sHome.mkdirs();
        sUserApp = new File(sHome, ".workbench");
        // an unclean exit left a backup: the shipped default profile with a device view open
        FAppProfile tBackup = FAppProfile.createFromFile(new File("prof/default.xml"));
        // The node gui/views/5 with plugin device and create device_show makes the recovered
        // profile open one device view numbered 5.
        FNode tView = tBackup.node("gui", "views", "5");
        tView.putProperty("plugin", "device");
        tView.putProperty("create", "device_show");
        assertTrue(tBackup.save(new File(sHome, "backup.cfg").getPath()));

        sApp = new FWorkbench2();
        sDisplay = sApp.getDisplay();
        // init and buildApp run inside drive, so the recovery question gets Yes and its text is
        // kept.
        sStartDialogs = drive(() -> {
            sApp.init(new String[] { "-nosplash" });
            sApp.buildApp();
        }, press("Yes"));
        // startApp is reached by reflection with setAccessible; no event loop is started, so
        // pump() dispatches the events instead.
        Method tStart = FSwtApp.class.getDeclaredMethod("startApp");
        tStart.setAccessible(true);
        tStart.invoke(sApp);
        pump();
    }

    @AfterAll
    static void hide() {
        // leave the display to the other test classes: the main window can't be closed (that quits)
        for (Shell tShell : sDisplay == null ? new Shell[0] : sDisplay.getShells()) {
            tShell.setVisible(false);
        }
    }

    @Test
    @Order(1)
    void startShowsMenusAndBothToolbars() {
        assertTrue(sApp.getShell().isVisible());
        Menu tBar = sApp.getMenuBar();
        assertEquals(List.of("File", "View"), texts(tBar.getItems()));
        Menu tViewMenu = tBar.getItem(1).getMenu();
        // The View menu is sent SWT.Show first, so items added when it opens are present.
        tViewMenu.notifyListeners(SWT.Show, new Event());
        List<String> tView = texts(tViewMenu.getItems());
        assertTrue(tView.containsAll(List.of("Virtual Desk", "Connections", "Device Simulator", "LACS Portal")),
                tView::toString);
        List<ToolBar> tBars = all(sApp.getToolbarArea(), ToolBar.class);
        // Exactly two toolbars; the second must hold exactly these three tools, in this order.
        assertEquals(2, tBars.size());
        assertTrue(texts(tBars.get(0).getItems()).containsAll(List.of("Save Profile", "Connections")));
        assertEquals(List.of("Preferences...", "Login", "Sync"), texts(tBars.get(1).getItems()));
    }

    @Test
    @Order(2)
    void startAfterUncleanExitRestoresTheBackup() {
        // Exactly one dialog, the recovery question, came up during the start.
        assertEquals(1, sStartDialogs.size());
        assertTrue(sStartDialogs.get(0).contains("Program didn't terminate properly"));
        assertEquals("device", FApp.AppDb.getProfile().property("gui", "views", "5", "plugin"));
        assertEquals(1, deviceViews().size());
        // The restored view keeps its number 5 from the backup.
        assertEquals(5, deviceViews().get(0).getViewNumber());
        // the running program backs up again
        assertTrue(new File(sHome, "backup.cfg").isFile());
    }

    @Test
    @Order(3)
    void preferencesShowFrameworkAndPluginPanes() {
        List<String> tItems = new ArrayList<>();
        List<String> tPanes = new ArrayList<>();
        act("app_preferences", pDialog -> {
            Tree tTree = all(pDialog, Tree.class).get(0);
            // The list grows while it is walked: each item's children are appended behind it, so
            // the loop covers the whole tree breadth-first without recursion.
            List<TreeItem> tAll = new ArrayList<>(List.of(tTree.getItems()));
            for (int i = 0; i < tAll.size(); i++) {
                tAll.get(i).setExpanded(true);
                tAll.addAll(List.of(tAll.get(i).getItems()));
            }
            // Lets the expanded items lay out, so getBounds gives their real position.
            pump();
            for (TreeItem tItem : tAll) {
                tItems.add(tItem.getText());
                if (tItem.getData("pane") == null) {
                    continue;
                }
                // The tree gets a MouseUp at the item's centre; for example, bounds x=10 and
                // width=80 give x=50.
                Rectangle tBounds = tItem.getBounds();
                Event tUp = new Event();
                tUp.x = tBounds.x + tBounds.width / 2;
                tUp.y = tBounds.y + tBounds.height / 2;
                tTree.notifyListeners(SWT.MouseUp, tUp);
                String tPane = (String) tItem.getData("pane");
                // A pane fails when no control in the dialog has the class name stored as the
                // item's "pane" data.
                if (!all(pDialog, Control.class).stream().anyMatch(pC -> pC.getClass().getName().equals(tPane))) {
                    tPanes.add(tPane);
                }
            }
            pDialog.close();
        });
        // the console's and the editor's panes, then the framework's
        assertEquals(List.of("Console", "Editor Colors", "Appearance", "Profiles", "Colors", "Font", "Other"), tItems);
        assertEquals(List.of(), tPanes, "panes that could not be shown");
    }

    @Test
    @Order(4)
    void manageProfilesOpensTheProfilePane() {
        boolean[] tShown = new boolean[1];
        act("app_manage_prof", pDialog -> {
            // Passes if an FProfileManagerSettingsPane is anywhere inside the dialog the action
            // opens.
            tShown[0] = !all(pDialog, FProfileManagerSettingsPane.class).isEmpty();
            pDialog.close();
        });
        assertTrue(tShown[0]);
    }

    @Test
    @Order(5)
    void virtualDeskShowsAtTheBottomRight() {
        Shell tDesk = FViewManager.getManager().getViewControl();
        // Hidden first, so a visible desk afterwards shows that the action showed it.
        tDesk.setVisible(false);
        act("app_viewcontrol");
        assertTrue(tDesk.isVisible());
        Rectangle tArea = sApp.getMonitor().getClientArea();
        // The expected spot is 150 px from the right and 180 px from the bottom of the client
        // area; a 1920×1080 area at 0,0 gives 1770,900.
        assertEquals(new Point(tArea.x + tArea.width - 150, tArea.y + tArea.height - 180), tDesk.getLocation());
    }

    @Test
    @Order(6)
    void functionKeyFocusesTheVirtualDesk() {
        // The main shell is activated and events are pumped first, so the active-shell check
        // afterwards reflects what F3 did.
        sApp.getShell().forceActive();
        pump();
        Event tEvent = new Event();
        tEvent.widget = sApp.getShell();
        tEvent.keyCode = SWT.F3;
        // keyPressed is called directly with a KeyEvent built from the Event, not through OS key
        // handling.
        sApp.keyPressed(new KeyEvent(tEvent));
        pump();
        assertEquals(FViewManager.getManager().getViewControl(), sDisplay.getActiveShell());
    }

    @Test
    @Order(7)
    void backpaneTogglesTheMaximizedWindow() {
        // The first run changes the maximized state and the second must restore the starting
        // state, whichever it was.
        boolean tMaximized = sApp.getShell().getMaximized();
        act("app_viewbackpane");
        assertNotEquals(tMaximized, sApp.getShell().getMaximized());
        act("app_viewbackpane");
        assertEquals(tMaximized, sApp.getShell().getMaximized());
    }

    @Test
    @Order(8)
    void clearAllClearsEveryView() {
        // no view of the enabled plugins shows what clear() did: a view that counts the calls
        int[] tCleared = new int[1];
        FView tView = new FView(new FControl(null), SWT.NONE) {
            // createContents is empty so the view builds no widgets; clear() only counts its
            // calls.
            protected void createContents() {
            }

            public void clear() {
                tCleared[0]++;
            }
        };
        FViewManager.getManager().addView(tView);
        act("app_clearall");
        tView.dispose();
        // Exactly one call means the action cleared this view once.
        assertEquals(1, tCleared[0]);
    }

    @Test
    @Order(9)
    void saveOfTheReadonlyDefaultAsksForAnotherProfile() throws Exception {
        // The shipped bytes are kept to prove that the readonly profile was not rewritten.
        byte[] tShipped = Files.readAllBytes(Path.of("prof/default.xml"));
        // Starts true, so the check fails if the dialog never appears.
        boolean[] tOkEnabled = { true };
        List<String> tDialogs = act("app_save_prof", pDialog -> {
            tOkEnabled[0] = button(pDialog, "OK").getEnabled();
            button(pDialog, "Cancel").notifyListeners(SWT.Selection, new Event());
        });
        assertEquals(1, tDialogs.size());
        assertFalse(tOkEnabled[0], "OK for the readonly profile");
        // No user profile file may exist after Cancel.
        assertEquals(List.of(), userProfiles());
        assertTrue(Arrays.equals(tShipped, Files.readAllBytes(Path.of("prof/default.xml"))));
    }

    @Test
    @Order(10)
    void saveAsWritesANewProfileToTheUserFolder() {
        act("app_save_prof_as", pDialog -> {
            Combo tName = all(pDialog, Combo.class).get(0);
            tName.setText("Test desk");
            // setText fires no key event, so KeyUp is sent by hand for the dialog to react to the
            // typed name.
            tName.notifyListeners(SWT.KeyUp, new Event());
            button(pDialog, "OK").notifyListeners(SWT.Selection, new Event());
        });
        List<File> tFiles = userProfiles();
        assertEquals(1, tFiles.size());
        FAppProfile tSaved = FAppProfile.createFromFile(tFiles.get(0));
        assertEquals("Test desk", tSaved.getShortDescription());
        // The copy is writable (readonly 0), unlike the shipped default.
        assertEquals(0, tSaved.getReadonly());
        // The saved copy still holds the recovered device view 5.
        assertEquals("device", tSaved.property("gui", "views", "5", "plugin"));
        // The new file becomes the current profile; tests 13 and 14 delete it and expect it to be
        // written again.
        assertEquals(tFiles.get(0).getName(), FApp.AppDb.getProfile().getFile());
    }

    @Test
    @Order(11)
    void wireModeShowsConnectionsAndDisablesTheOtherActions() {
        FSwtAction tWire = action("app_wire");
        // The action is set checked before it runs, as a toggle menu item would be, so running it
        // enters wire mode.
        tWire.setChecked(true);
        act("app_wire");
        assertTrue(Stream.of(sApp.getWorkArea().getChildren()).anyMatch(pC -> pC instanceof FConnectionView));
        assertTrue(FViewManager.getManager().getViews().stream().noneMatch(Shell::isVisible));
        assertFalse(action("app_quit").isEnabled());
        assertFalse(action("device_show").isEnabled());
        assertTrue(tWire.isEnabled());
        tWire.setChecked(false);
        act("app_wire");
        // Leaving wire mode empties the work area again.
        assertEquals(0, sApp.getWorkArea().getChildren().length);
        assertTrue(FViewManager.getManager().getViews().stream().allMatch(Shell::isVisible));
        assertTrue(action("app_quit").isEnabled());
    }

    @Test
    @Order(12)
    void linkedViewsAreKeptInTheProfile() {
        act("device_show");
        assertEquals(2, deviceViews().size());
        // Index 1 is taken as the view just opened, next to the restored one.
        FView tDevice = deviceViews().get(1);
        // no view of the enabled plugins has an uplink; the AES filter view has one
        FView tFilter = new FAesControl(FPluginManager.getManager().getPlugin("device"), null).getView();
        // Links downlink 0 of the device view to uplink 0 of the filter; the profile records this
        // as one node under gui/connections with the down and up view numbers.
        FViewManager.getManager().attachViews(tDevice, 0, tFilter, 0);
        assertTrue(tDevice.getControl().getDownlinks().get(0).isAttached(tFilter.getControl().getUplinks().get(0)));
        List<FNode> tLinks = FApp.AppDb.getProfile().node("gui", "connections").getAllNodes();
        assertEquals(1, tLinks.size());
        assertEquals(String.valueOf(tDevice.getViewNumber()), tLinks.get(0).property("down"));
        assertEquals(String.valueOf(tFilter.getViewNumber()), tLinks.get(0).property("up"));
    }

    @Test
    @Order(13)
    void saveAndExitSavesWithoutAskingThenQuits() {
        // The file is deleted first, so any file found afterwards was written by the action.
        File tFile = userProfiles().get(0);
        assertTrue(tFile.delete());
        List<String> tDialogs = new ArrayList<>();
        // The action ends in System.exit, which exits() catches; the one question is answered No,
        // and the profile must still be saved.
        assertTrue(exits(() -> tDialogs.addAll(act("app_save_prof_exit", press("No")))));
        assertEquals(1, tDialogs.size(), "only the quit question");
        FAppProfile tSaved = FAppProfile.createFromFile(tFile);
        // The saved profile keeps the one connection from test 12.
        assertEquals(1, tSaved.node("gui", "connections").countNodes());
    }

    @Test
    @Order(14)
    void quitRemembersYesAndThenSavesWithoutAsking() {
        File tFile = userProfiles().get(0);
        assertTrue(tFile.delete());
        // Every check box in the quit dialog is ticked and its listener notified before Yes is
        // pressed; the settings must then hold hideSaveOnExit and autoSaveOnExit as "1".
        assertTrue(exits(() -> act("app_quit", pDialog -> {
            for (Button tToggle : all(pDialog, Button.class)) {
                if ((tToggle.getStyle() & SWT.CHECK) != 0) {
                    tToggle.setSelection(true);
                    tToggle.notifyListeners(SWT.Selection, new Event());
                }
            }
            press("Yes").accept(pDialog);
        })));
        assertTrue(tFile.isFile());
        FNode tSettings = new FNode();
        assertTrue(tSettings.load(new File(sUserApp, "settings.cfg").getPath(), true));
        assertEquals("1", tSettings.property("profiles", "hideSaveOnExit"));
        assertEquals("1", tSettings.property("profiles", "autoSaveOnExit"));
        // After the quit, no backup.cfg is left in the home.
        assertFalse(new File(sHome, "backup.cfg").exists());

        assertTrue(tFile.delete());
        List<String> tDialogs = new ArrayList<>();
        // The second quit shows no dialog and saves the profile again, following the remembered
        // choice.
        assertTrue(exits(() -> tDialogs.addAll(act("app_quit"))));
        assertEquals(List.of(), tDialogs);
        assertTrue(tFile.isFile());
    }

    @Test
    @Order(15)
    void switchProfileShowsTheViewsOfTheChosenOne() {
        FAppProfile tProfile = FAppProfile.createFromFile(new File("prof/default.xml"));
        // Saved as switch.xml in the user folder, a name that userProfiles() leaves out.
        tProfile.setFile("switch.xml");
        tProfile.setPath("user_app");
        tProfile.setShortDescription("Switch desk");
        tProfile.setReadonly(0);
        // View 31 with plugin device makes the switch visible as exactly one device view numbered
        // 31.
        tProfile.node("gui", "views", "31").putProperty("plugin", "device");
        assertTrue(tProfile.save(new File(sUserApp, "switch.xml").getPath()));
        List<FDeviceView> tOld = deviceViews();

        act("app_load_new_profile", pDialog -> {
            org.eclipse.swt.widgets.List tList = all(pDialog, org.eclipse.swt.widgets.List.class).get(0);
            tList.select(Arrays.asList(tList.getItems()).indexOf("Switch desk"));
            press("OK").accept(pDialog);
        });
        // A longer pump than the default 300 ms before checking the new views.
        pump(1500);
        assertEquals("Switch desk", FApp.AppDb.getProfile().getShortDescription());
        assertTrue(tOld.stream().allMatch(Shell::isDisposed));
        assertEquals(1, deviceViews().size());
        assertEquals(31, deviceViews().get(0).getViewNumber());
        assertTrue(deviceViews().get(0).isVisible());
        // as at start, the virtual desk and the connections window are shown
        assertTrue(FViewManager.getManager().getViewControl().isVisible());
        assertTrue(FViewManager.getManager().getConnectControl().isVisible());
    }

    @Test
    @Order(16)
    void reloadShowsTheDefaultProfile() {
        FProfileManager tManager = FProfileManager.getInstance();
        // The first listed profile becomes the default before reload; its id must be "default",
        // and it opens no device view.
        tManager.setDefaultProfile(tManager.getProfiles().get(0));
        FWorkbench2.reload();
        pump(1500);
        assertEquals("default", FApp.AppDb.getProfile().getId());
        assertEquals(List.of(), deviceViews());
    }

    // ----- harness -----

    private static FSwtAction action(String pId) {
        return FSwtActionManager.getManager().getAction(pId);
    }

    /** Runs an action as its menu item does; the dialogs it opens get the answers in turn. */
    @SafeVarargs
    private static List<String> act(String pId, Consumer<Shell>... pAnswers) {
        // Calls the action's run directly; the dialogs it opens use up the answers in order.
        return drive(() -> action(pId).run(), pAnswers);
    }

    /**
     * Runs work that may open modal dialogs. A timer gives each new dialog the next answer (closes it when
     * there is none) and closes whatever is left after 20 s.
     * @return the texts of the dialogs seen
     */
    @SafeVarargs
    private static List<String> drive(Runnable pWork, Consumer<Shell>... pAnswers) {
        // Shells that were open before the work are never answered or closed.
        Set<Shell> tBefore = Set.of(sDisplay.getShells());
        List<Shell> tSeen = new ArrayList<>();
        List<String> tTexts = new ArrayList<>();
        boolean[] tDone = new boolean[1];
        // Deadline 20 s from now; past it, each new shell still open is closed on every tick.
        long tEnd = System.currentTimeMillis() + 20000;
        sDisplay.timerExec(300, new Runnable() {
            public void run() {
                if (tDone[0]) {
                    return;
                }
                // Re-armed before the answers run, so the chain goes on even if an answer throws.
                sDisplay.timerExec(300, this);
                for (Shell tShell : sDisplay.getShells()) {
                    if (tBefore.contains(tShell) || tShell instanceof FView || tShell == sApp.getShell()) {
                        continue;
                    }
                    if (System.currentTimeMillis() > tEnd) {
                        tShell.close();
                    } else if (tShell.isVisible() && !tSeen.contains(tShell)) {
                        tSeen.add(tShell);
                        tTexts.add(tShell.getText() + ": " + String.join(" ", texts(all(tShell, Label.class))));
                        // The n-th new dialog gets the n-th answer; with one answer, a second
                        // dialog is closed unanswered.
                        if (tSeen.size() <= pAnswers.length) {
                            pAnswers[tSeen.size() - 1].accept(tShell);
                        } else {
                            tShell.close();
                        }
                        // Only one new dialog is handled per tick; any other waits for the next
                        // 300 ms.
                        break;
                    }
                }
            }
        });
        try {
            // The work blocks in modal dialogs, and the timer runs inside their nested loops.
            pWork.run();
        } finally {
            tDone[0] = true;
        }
        pump();
        return tTexts;
    }

    /** Runs work that should quit the program, with System.exit turned into an exception. */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable pWork) {
        boolean[] tExit = new boolean[1];
        // checkPermission is empty, so every other check passes; checkExit records the exit and
        // throws, so the JVM does not end.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission pPermission) {
            }

            public void checkExit(int pStatus) {
                tExit[0] = true;
                throw new SecurityException("exit " + pStatus);
            }
        });
        try {
            pWork.run();
        } finally {
            // Removed in finally, so later code runs without it.
            System.setSecurityManager(null);
        }
        return tExit[0];
    }

    private static Consumer<Shell> press(String pLabel) {
        return pDialog -> button(pDialog, pLabel).notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(Shell pDialog, String pLabel) {
        // Mnemonic ampersands are stripped, so "&Yes" matches "Yes"; a missing button fails the
        // test.
        return all(pDialog, Button.class).stream().filter(pB -> pB.getText().replace("&", "").equals(pLabel))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + pLabel));
    }

    private static void pump() {
        pump(300);
    }

    /**
     * Dispatches events until the time is up and sleeps 10 ms whenever the queue is empty; an
     * interrupt ends it early.
     */
    private static void pump(long pMillis) {
        long tEnd = System.currentTimeMillis() + pMillis;
        while (System.currentTimeMillis() < tEnd) {
            if (!sDisplay.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Keeps only the device views, in the manager's order.
     */
    private static List<FDeviceView> deviceViews() {
        List<FDeviceView> tViews = new ArrayList<>();
        for (IView tView : FViewManager.getManager().getInterfaceViews()) {
            if (tView instanceof FDeviceView) {
                tViews.add((FDeviceView) tView);
            }
        }
        return tViews;
    }

    private static List<File> userProfiles() {
        // switch.xml is left out, so only profiles written by the save tests are counted;
        // listFiles gives null for a missing folder, which becomes an empty list.
        File[] tFiles = sUserApp.listFiles((pDir, pName) -> pName.endsWith(".xml") && !pName.equals("switch.xml"));
        return tFiles == null ? List.of() : List.of(tFiles);
    }

    /** The texts of items or labels, without mnemonics and accelerators. */
    private static List<String> texts(Object[] pItems) {
        List<String> tTexts = new ArrayList<>();
        for (Object tItem : pItems) {
            // Anything that is neither a Label nor a MenuItem is cast to ToolItem.
            String tText = tItem instanceof Label ? ((Label) tItem).getText()
                    : tItem instanceof MenuItem ? ((MenuItem) tItem).getText() : ((ToolItem) tItem).getText();
            // Empty texts, such as those of separators, are dropped.
            if (tText.length() > 0) {
                // "&Save Profile\tCtrl+S" becomes "Save Profile": the ampersands are removed, and
                // the tab is cut off together with the accelerator after it.
                tTexts.add(tText.replace("&", "").replaceAll("\t.*", ""));
            }
        }
        return tTexts;
    }

    private static List<String> texts(List<Label> pLabels) {
        return texts(pLabels.toArray());
    }
}
