package de.jallefen.plugins;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtActionManager;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.stubs.FKeycloakStandIn;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * The application the plugin tests run in, and what they do with its widgets. If no Workbench runs in this JVM
 * yet, {@link #ensure()} sets up a bare {@link FSwtApp} from the Workbench root folder (the working directory):
 * directories, <code>etc/settings.cfg</code>, <code>prof/default.xml</code>, a main shell and the view manager.
 * The tests run on the shared SWT display in the test thread.
 */
public class FTestApp extends FSwtApp {
    /**
     * Only plugins that plugin() started itself are kept here. Plugins that were already running
     * are never stopped by stopPlugins().
     */
    private static final List<FPlugin> sOwnPlugins = new ArrayList<>();

    /** Sets up the bare application unless one with a main shell runs already. */
    public static void ensure() {
        // A running application with a main shell, such as the Workbench, is reused. Otherwise the
        // bare application is built once per JVM.
        if (!(FApp.App instanceof FSwtApp) || ((FSwtApp) FApp.App).getShell() == null) {
            FTestApp tApp = new FTestApp();
            tApp.init(new String[0]);
            AppDb.load(4, tApp.getPath("user_app"), tApp.getPath("etc"));
            AppDb.setProfile(FAppProfile.createFromFile(new File(tApp.getPath("prof") + "default.xml")));
            tApp.createShell();
            FViewManager.getManager().init(); // as FWorkbench2.buildApp(): views can be linked
        }
    }

    /**
     * Answers the next native (GTK) file dialog as a user does, from a thread of its own: it waits (at most 20 s)
     * for the dialog's window, gives it the keyboard focus (there is no window manager to do that), types the path
     * and presses Return. A dialog still open 10 s later is cancelled with Escape (with what it opened), so that a
     * failing test does not hang in it.
     *
     * @param pPath the file, without the extension that the dialog's filter adds
     */
    public static void answerFileDialog(String pPath) {
        // The windows open before the dialog, so the dialog's window can be told apart as the new
        // one.
        List<String> tBefore = windows();
        Thread tAnswer = new Thread(() -> {
            String tDialog = null;
            // Polls every 200 ms for up to 20 s. If no new window shows, the thread ends without
            // typing anything.
            for (long tEnd = System.currentTimeMillis() + 20000; tDialog == null && System.currentTimeMillis() < tEnd;) {
                sleep(200);
                tDialog = windows().stream().filter(w -> !tBefore.contains(w)).findFirst().orElse(null);
            }
            if (tDialog != null) {
                // "--sync" waits until the focus has really moved, so the typed keys reach the
                // dialog.
                xdotool("windowfocus", "--sync", tDialog);
                xdotool("type", "--delay", "20", pPath);
                xdotool("key", "Return");
                // Up to 50 × 200 ms = 10 s for the dialog to close after Return.
                for (int i = 0; i < 50 && windows().contains(tDialog); i++) {
                    sleep(200);
                }
                // Up to five rounds of Escape, 500 ms apart, to every window that is new since the
                // dialog was awaited, the last listed first.
                for (int i = 0; i < 5 && windows().contains(tDialog); i++) { // the dialog and what it opened
                    List<String> tNow = windows();
                    for (int j = tNow.size() - 1; j >= 0; j--) {
                        if (!tBefore.contains(tNow.get(j))) {
                            xdotool("windowfocus", "--sync", tNow.get(j));
                            xdotool("key", "Escape");
                        }
                    }
                    sleep(500);
                }
            }
        }, "answerFileDialog");
        // A daemon thread, so a thread still waiting for a dialog does not keep the JVM alive.
        tAnswer.setDaemon(true);
        tAnswer.start();
    }

    /** The visible windows of this JVM, as xdotool lists them. */
    private static List<String> windows() {
        // Restricted to this process's pid, so windows of other programs are never answered.
        return List.of(xdotool("search", "--onlyvisible", "--pid", String.valueOf(ProcessHandle.current().pid())).split("\\s+"));
    }

    /** Runs xdotool (at most 5 s); returns what it printed. */
    private static String xdotool(String... pArgs) {
        List<String> tCommand = new ArrayList<>(List.of("xdotool"));
        tCommand.addAll(List.of(pArgs));
        try {
            // Error output is discarded. A run longer than 5 s is killed, and whatever it printed
            // so far is returned.
            Process tProcess = new ProcessBuilder(tCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (!tProcess.waitFor(5, TimeUnit.SECONDS)) {
                tProcess.destroyForcibly();
            }
            return new String(tProcess.getInputStream().readAllBytes()).trim();
        } catch (IOException | InterruptedException tEx) {
            // Rethrown unchecked so that callers, including the answering thread's lambda, need no
            // checked exceptions.
            throw new IllegalStateException(tEx);
        }
    }

    private static void sleep(long pMillis) {
        try {
            Thread.sleep(pMillis);
        } catch (InterruptedException tEx) {
            throw new IllegalStateException(tEx);
        }
    }

    /**
     * Starts the sign-in stand-in on a free port with its users and points the Workbench's auth settings at it.
     *
     * @param pUsers name, password and comma-separated grants of each user
     */
    public static FKeycloakStandIn signIn(String[]... pUsers) throws IOException {
        // Realm, client and secret here must stay equal to the values written to the "auth"
        // settings below.
        FKeycloakStandIn tServer = new FKeycloakStandIn("workbench", "workbench-app", "s3cret");
        for (String[] tUser : pUsers) {
            // The grants are optional; a user given only name and password gets none.
            tServer.addUser(tUser[0], tUser[1], tUser.length > 2 ? tUser[2].split(",") : new String[0]);
        }
        // Port 0 picks a free port; getUrl() then carries the chosen one into the settings.
        tServer.start(0);
        FNode tAuth = FApp.AppDb.getSettings().node("auth");
        tAuth.putProperty("url", tServer.getUrl());
        tAuth.putProperty("realm", "workbench");
        tAuth.putProperty("client", "workbench-app");
        tAuth.putProperty("secret", "s3cret");
        return tServer;
    }

    /**
     * For views that need the Workbench itself (its Login, reload): the running FWorkbench2, or one started as its
     * main() starts it (without the event loop). Such a test class runs in a JVM of its own (see the pom).
     */
    public static void workbench() throws Exception {
        if (FApp.App instanceof FWorkbench2 && ((FSwtApp) FApp.App).getShell() != null) {
            return;
        }
        new File(System.getProperty("user.home"), "backup.cfg").delete(); // no recovery question
        FWorkbench2 tApp = new FWorkbench2();
        tApp.init(new String[] { "-nosplash" });
        // The private build and start steps are invoked by reflection in this order. The event
        // loop is never entered, so tests pump the display themselves.
        for (Method tStep : List.of(FWorkbench2.class.getDeclaredMethod("buildApp"), FSwtApp.class.getDeclaredMethod("startApp"))) {
            tStep.setAccessible(true);
            tStep.invoke(tApp);
        }
        pump();
    }

    /**
     * Does nothing, so a quit requested during a test leaves the application and the JVM running.
     */
    @Override
    public void quit() {
    }

    /** The running plugin of that name, or one started from its <code>config.xml</code> until {@link #stopPlugins()}. */
    public static FPlugin plugin(String pName) {
        FPlugin tPlugin = FPluginManager.getManager().getPlugin(pName);
        if (tPlugin == null) {
            FNode tConfig = new FNode("plugin");
            assertTrue(tConfig.load(FApp.App.getPath("plugins") + pName + "/config.xml", true));
            try {
                // The class named by "classname" in config.xml needs a public no-argument
                // constructor.
                tPlugin = (FPlugin) Class.forName(tConfig.property("classname")).getConstructor().newInstance();
            } catch (ReflectiveOperationException tEx) {
                throw new IllegalStateException(tEx);
            }
            tPlugin.init(tConfig);
            tPlugin.start();
            sOwnPlugins.add(tPlugin);
        }
        return tPlugin;
    }

    /** Stops the plugins {@link #plugin(String)} started: a Workbench started later in this JVM binds its own. */
    public static void stopPlugins() {
        sOwnPlugins.forEach(FPlugin::stop);
        sOwnPlugins.clear();
    }

    /** Runs an action as its toolbar button does; returns the view it opened (the newest one). */
    public static FView show(String pAction) {
        FSwtAction tAction = FSwtActionManager.getManager().getAction(pAction);
        // An action name that is not registered is fired as a new FSwtAction carrying that name.
        FSwtActionManager.getManager().fireActionPerformed(tAction != null ? tAction : new FSwtAction(pAction, pAction));
        List<FView> tViews = FViewManager.getManager().getViews();
        // The action must have added its view before returning. Otherwise the newest older view is
        // returned.
        FView tView = tViews.get(tViews.size() - 1);
        pump();
        return tView;
    }


    /** Opens a port view with a TCP server port on 127.0.0.1 and the given port number, as the user does. */
    public static FView openTcpServerPort(int pPortNumber) {
        FView tPorts = show("portview_show");
        FPortItem tItem = all(tPorts, FPortItem.class).get(0);
        Combo tType = get(tItem, "mPortTypeSelector");
        // SWT sends no Selection event for changes made from code, so the listeners are notified
        // by hand here and below.
        tType.select(tType.indexOf("TCP_SERVER"));
        tType.notifyListeners(SWT.Selection, new Event());
        // Relies on the widget order in the view: the second Combo is the address and the first
        // Text is the port number.
        Combo tAddress = all(tPorts, Combo.class).get(1);
        tAddress.setText("127.0.0.1");
        tAddress.notifyListeners(SWT.Selection, new Event());
        Text tPort = all(tPorts, Text.class).get(0);
        tPort.setText(String.valueOf(pPortNumber));
        // The port number field is read on KeyUp.
        tPort.notifyListeners(SWT.KeyUp, new Event());
        Label tStart = get(tItem, "mLblStartStop");
        // The start/stop label reacts to MouseDown, not to Selection.
        tStart.notifyListeners(SWT.MouseDown, new Event());
        // The port has to be open synchronously once the click is handled.
        assertTrue(tItem.isOpened());
        return tPorts;
    }
    /** Posts the keys of a text to a text field; '\r' is the Enter key. */
    public static void type(StyledText pText, String pKeys) {
        for (char tChar : pKeys.toCharArray()) {
            // The key code is the lower-case character, as for an unshifted key, and '\r' becomes
            // SWT.CR.
            key(pText, tChar, tChar == '\r' ? SWT.CR : Character.toLowerCase(tChar), 0);
        }
        pump();
    }

    /** Posts one key as the display delivers it. */
    public static void key(StyledText pText, int pChar, int pKeyCode, int pState) {
        Event tEvent = new Event();
        tEvent.character = (char) pChar;
        tEvent.keyCode = pKeyCode;
        tEvent.stateMask = pState;
        tEvent.doit = true;
        // One event object is used for both KeyDown and KeyUp. "doit" starts true, so a listener
        // can veto the key.
        pText.notifyListeners(SWT.KeyDown, tEvent);
        pText.notifyListeners(SWT.KeyUp, tEvent);
    }

    /** Ticks or unticks a check box or menu item as a click does. */
    public static void select(Widget pWidget, boolean pSelected) {
        // Anything that is not a Button must be a MenuItem, or the cast fails.
        if (pWidget instanceof Button) {
            ((Button) pWidget).setSelection(pSelected);
        } else {
            ((MenuItem) pWidget).setSelection(pSelected);
        }
        pWidget.notifyListeners(SWT.Selection, new Event());
        pump();
    }

    /** The button with that text in a control and its children. */
    public static Button button(Control pControl, String pText) {
        return all(pControl, Button.class).stream().filter(pButton -> pText.equals(pButton.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + pText));
    }

    /** Clicks the button with that text in a control and its children. */
    public static void click(Control pControl, String pText) {
        button(pControl, pText).notifyListeners(SWT.Selection, new Event());
        pump();
    }

    /** Runs what is queued on the display, for about 100 ms. */
    public static void pump() {
        Display tDisplay = Display.getDefault();
        // 20 rounds with a 5 ms sleep each give about 100 ms, plus the time spent dispatching.
        for (int i = 0; i < 20; i++) {
            // readAndDispatch() returns false once nothing is queued.
            while (tDisplay.readAndDispatch()) {
                // run what is queued
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException tEx) {
                // Keeps the interrupt flag set for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the display until the condition holds (fails after 10 s). */
    public static void pumpUntil(BooleanSupplier pCondition) {
        long tEnd = System.currentTimeMillis() + 10000;
        while (!pCondition.getAsBoolean() && System.currentTimeMillis() < tEnd) {
            pump();
        }
        // Checked once more, so a condition met during the last pump still passes.
        assertTrue(pCondition.getAsBoolean(), "timed out");
    }

    /** The widgets of a class in a control and all its children. */
    public static <T> List<T> all(Control pControl, Class<T> pClass) {
        List<T> tFound = new ArrayList<>();
        // The control itself comes first, then its children depth-first. Callers rely on this
        // order when they pick widgets by index.
        if (pClass.isInstance(pControl)) {
            tFound.add(pClass.cast(pControl));
        }
        if (pControl instanceof Composite) {
            for (Control tChild : ((Composite) pControl).getChildren()) {
                tFound.addAll(all(tChild, pClass));
            }
        }
        return tFound;
    }

    /** The value (not null) of a field of an object, declared in its class or a super class. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object pObject, String pField) {
        // The first class up the hierarchy that declares the field wins, so a subclass field hides
        // a super class field of the same name.
        for (Class<?> tClass = pObject.getClass(); tClass != null; tClass = tClass.getSuperclass()) {
            try {
                Field tField = tClass.getDeclaredField(pField);
                tField.setAccessible(true);
                T tValue = (T) tField.get(pObject);
                assertNotNull(tValue, pField);
                return tValue;
            } catch (NoSuchFieldException tEx) {
                // look in the super class
            } catch (IllegalAccessException tEx) {
                throw new IllegalStateException(tEx);
            }
        }
        // No class in the hierarchy declares the field.
        throw new IllegalArgumentException(pField);
    }
}
