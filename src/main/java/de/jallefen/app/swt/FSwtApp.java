/*
 * Runs an SWT desktop application: main calls init, buildApp, startApp and runApp in that order.
 * init picks the monitor from the settings. buildApp runs createActions, loadPlugins and
 * bindActions, then builds the shell, menu bar and toolbar while an optional splash screen shows
 * progress. runApp spins the SWT event loop until the shell is disposed. Display, shell and
 * monitor are static and shared by every instance, and the window's maximized state is written
 * back to the profile on each resize.
 */
package de.jallefen.app.swt;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.ui.FSplashScreen;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class FSwtApp extends FApp implements ControlListener {

	private static FLogger sLogger = FLoggerFactory.getLogger(FSwtApp.class);
	
	/**
	 * Set to the most recently constructed instance.
	 */
	public static FSwtApp SwtApp = null;
	
	private static Shell sShell;
	private static Display sDisplay;
	private static Monitor sMonitor;
	private Menu mMenuBar;
	private Map<String, ToolBar> mToolBars;
	protected FSplashScreen mSplashScreen;
	
	public FSwtApp() {
		super();
		SwtApp = this;
		
		// Keeps an existing display, so a second instance shares it.
		sDisplay = (sDisplay == null) ? Display.getDefault() : sDisplay;
		sMonitor = sDisplay.getPrimaryMonitor();

		mToolBars = new HashMap<String, ToolBar>();
	}

	public void init(String[] pArgs) {
		super.init(pArgs);
		if (AppDb.getProfile() == null) AppDb.setProfile(new FAppProfile());
		try {
			// A missing or non-numeric setting, or an index past the last monitor, falls back to
			// the primary monitor; for example "1" with one monitor throws and picks the primary.
			int tNo = Integer.parseInt(AppDb.getSettings().property("appearance", "monitor", "number"));
			sMonitor = sDisplay.getMonitors()[tNo];
		} catch (Exception e) {
			sMonitor = sDisplay.getPrimaryMonitor();
		}
	}
	
	/**
	 * Abstraction of application creation
	 */
	protected void buildApp() {
		// never show
		boolean tHide = AppDb.getSettings().property("startup", "splashscreen", "show").equals("0");
		
		// A setting of "0" hides the splash screen, so it is neither shown nor closed.
		if (!tHide)
			showSplashScreen();
		
		// create actions
		createActions();
		// load plugins/bundles
		loadPlugins();
		
		// bind callback methods
		bindActions();
		
		// create application 
		createShell();
		
		// Deferring layout while the menu, toolbar and status bar are added lets the shell lay out
		// once, when deferral ends.
		getShell().setLayoutDeferred(true);
		
		createMenu();
		createToolbar();
		createStatusbar();
		
		getShell().setLayoutDeferred(false);
		getShell().open();
		
		createWindows();
		
		if (!tHide)
			closeSplashScreen();
	}
	
	protected void startApp() {
		super.startApp();

		getShell().open();
		getShell().forceActive();
	}
	
	protected void runApp() {
		super.runApp();
		
		while (!sShell.isDisposed()) {
			if (!sDisplay.readAndDispatch())
				sDisplay.sleep();
		}
		
		// Disposing the display after the loop releases the remaining SWT resources.
		sDisplay.dispose();
	}
	
	protected void loadPlugins() {}
	
	protected void createActions() {
		updateSplashScreen("loading actions");
		
		FSwtActionManager tManager = FSwtActionManager.getManager();
		// Reads action.xml from the etc path into the shared action tree; a failed load only logs
		// a warning.
		if (!tManager.loadActions(getPath("etc") + "action.xml"))
			sLogger.warn("could not load actions from path {}.", getPath("etc") + "action.xml");
		
		updateSplashScreen(30);
	}
	
	/**
	 * The callback key is "app_quit", and the method resolved is the public quit(FSwtAction).
	 */
	protected void bindActions() {
		// the application quit call back
		FSwtActionManager.getManager().addCallback("app_quit", this, "quit");
	}
	
	protected void createShell() {
		updateSplashScreen("creating gui");
		
		GridLayout tLayout = new GridLayout(1, false);
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		
		// The shell must exist before createMenu and createToolbar, which attach to it.
		sShell = new Shell(sDisplay, getDecorations());
		sShell.setLayout(tLayout);
		
		sShell.setText(getVersion().getCompleteName());
		
		Rectangle tScreenSize = getMonitor().getBounds();
		
		final FNode tMainform = AppDb.getProfile().node("gui", "mainform");
		boolean tFullScreen = tMainform.property("fullscreen").equals("1");
		// Spans the chosen monitor's full width at its top-left corner with a fixed height; the
		// maximize call below overrides this when the profile asks for full screen.
		setBounds(tScreenSize.x, tScreenSize.y, tScreenSize.width, 116);
		
		sShell.setMaximized(tFullScreen);
	
		// controlResized then stores the maximized state on each resize.
		sShell.addControlListener(this);
		
		// Closing the window ends the application through quit.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				quit();
			}
		});
		
		updateSplashScreen(10);
	}

	protected void setBounds(int x, int y, int width, int i) {
		sShell.setBounds(x, y, width, i);
	}

	protected void createMenu() {
		updateSplashScreen("creating menu");
		
		mMenuBar = FSwtMenuFactory.buildMenu("app", sShell);
		sShell.setMenuBar(mMenuBar);
		
		updateSplashScreen(40);
	}
	
	protected void createToolbar() {
		updateSplashScreen("creating toolbar");
	
		FSwtToolbarFactory tFactory = FSwtToolbarFactory.getInstance();
		
		setToolBar("app", tFactory.buildStandardToolbar("app", sShell, SWT.FLAT | SWT.WRAP));
	}
	
	protected void createStatusbar() {
		updateSplashScreen(95);
	}
	
	protected void createWindows() {
		updateSplashScreen("loading windows");
		
		updateSplashScreen(100);
	}
	
	public void showSplashScreen() {
		// The "-nosplash" runtime parameter suppresses the splash even when the settings allow it;
		// the image defaults to workbench_starter1.jpg in the data path's images folder.
		if (!AppDb.getRuntime().node("parameters").containsPropertyName("-nosplash")) {
			String tPath = App.getPath("data") + "images/";
			String tIcon = "F_program_icon.png";
			
			String tImage = AppDb.getSettings().containsPropertyName("startup", "splashscreen", "image")
				? AppDb.getSettings().property("startup", "splashscreen", "image")
				: "workbench_starter1.jpg";
			mSplashScreen = new FSplashScreen(getMonitor(), getVersion().getCompleteName(), tPath + tImage, tPath + tIcon);
		}
	}
	
	/**
	 * The splash helpers do nothing when no splash is open, so build steps can call them
	 * unconditionally.
	 */
	public void updateSplashScreen(String pText) {
		if (mSplashScreen != null)
			mSplashScreen.setLoadString(pText);
	}
	
	public void updateSplashScreen(int pValue) {
		if (mSplashScreen != null)
			mSplashScreen.setLoadState(pValue);
	}
	
	public void closeSplashScreen() {
		if (mSplashScreen != null) {
			mSplashScreen.close();
			mSplashScreen = null;
		}
	}
	
	/**
	 * Reflection target for the "app_quit" callback; the action argument is ignored.
	 */
	public void quit(FSwtAction pAction) {
		quit();
	}
	
	private int propertyAsInt(FNode pNode, String pKey, int pDefault) {
		try {
			return Integer.parseInt(pNode.property(pKey));
		} catch (Exception e) {
			return pDefault;
		}
	}

	/**
	 * SWT style bits passed to the Shell constructor; subclasses override this to change the
	 * window trim.
	 */
	protected int getDecorations() {
		return 1264;
	}
	
	public Monitor getMonitor() {
		return sMonitor;
	}
	
	public Display getDisplay() {
		return sDisplay;
	}
	
	public Shell getShell() {
		return sShell;
	}
	
	public Menu getMenuBar() {
		return mMenuBar;
	}
	
	protected ToolBar getToolBar(String pKey) {
		return mToolBars.get(pKey);
	}
	
	protected void setToolBar(String pKey, ToolBar pToolBar) {
		mToolBars.put(pKey, pToolBar);
	}
	
	public static void main(String[] args) {
		try {
			FSwtApp tApp = new FSwtApp();
			
			tApp.init(args);
			tApp.buildApp();
			tApp.startApp();
			tApp.runApp();
		} catch (Exception tEx) {
			System.err.println("Unknown fatal error while command execution.");
			tEx.printStackTrace();
		}
	}

	public void controlMoved(ControlEvent pE) {
	}

	/**
	 * Stores "1" or "0" so that createShell restores the maximized state next time.
	 */
	public void controlResized(ControlEvent pE) {
		final FNode tMainform = AppDb.getProfile().node("gui", "mainform");
		tMainform.putProperty("fullscreen", getShell().getMaximized() ? "1" : "0");
	}
}
