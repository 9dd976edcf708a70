/*
 * Builds a browser window: a flat toolbar with Back, Forward, Stop and Refresh above an embedded
 * SWT Browser that fills the remaining space. Toolbar images are registered once per class in the
 * shared image registry, guarded by a static flag. On construction the view opens the address
 * stored in its configuration node under last_used, or else the start address, which it then
 * stores there. FLACSControl drives the view through setUrl, and clear returns it to the start
 * address.
 */
package de.jallefen.plugins.lacs;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FBorderView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Internet Browser View.<br>
 * Provide a standard View with Browser controls.<br>
 *
 * @see de.jallefen.view.widgets.FBorderView
 *
 *
 */
public class FLACSView extends FBorderView {

	/** flag indicating that images are initialized */
	private static boolean sImagesInitialized = false;

	/** the embedded browser */
	private Browser mBrowser;

	/**
	 * Constructor.
	 *
	 * @param pControl
	 *            parent control
	 * @param pSaved
	 *            previous configuration
	 */
	public FLACSView(FControl pControl, FNode pSaved) {
		// The view gets the caption "LACS" and a normal resizable, closable window frame.
		super(pControl, "LACS", pSaved, SWT.SHELL_TRIM);

		// Only a view without saved configuration records its plugin name and the "lacs_show"
		// action, which FLACSPlugin binds to showControl, and gets the default minimum and initial
		// size.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "lacs_show");
			setMinimumSize(200, 200);
			setSize(600, 800);
		}
		// get Start URL
		try {
			// A stored last_used address wins; otherwise the start address is loaded and written
			// back as last_used.
			if (getConfigNode().containsPropertyName("last_used")) {
				mBrowser.setUrl((String) getConfigNode().getProperty("last_used"));
			} else {
				mBrowser.setUrl(startUrl());
				getConfigNode().putProperty("last_used", startUrl());
			}
		} catch (Exception e) {
			// Any failure while loading the address is only printed, so the view is still built
			// and shown.
			e.printStackTrace();
		}

		// bring the application shell to the front
		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();

	}

	/**
	 * load images.
	 */
	private static void loadImages() {
		// Locking on the class lets views created concurrently still register the images only
		// once; the flag is set before registering, so a failed registration is not retried.
		synchronized (FLACSView.class) {
			if (sImagesInitialized)
				return;
			sImagesInitialized = true;

			// register images
			FImageRegistry tRegistry = FImageRegistry.getInstance();
			// Each key gets a plain image (suffix _no) and a hover variant (key with _hot, file
			// with _act).
			String tPath = FApp.App.getPath("data") + "images/";
			tRegistry.addImage("browser_back", tPath + "browser_back_no.png");
			tRegistry.addImage("browser_forward", tPath + "browser_forward_no.png");
			tRegistry.addImage("browser_stop", tPath + "browser_stop_no.png");
			tRegistry.addImage("browser_refresh", tPath + "browser_reload_no.png");
			tRegistry.addImage("browser_local", tPath + "browser_home_no.png");
			tRegistry.addImage("browser_online", tPath + "browser_online_no.png");

			tRegistry.addImage("browser_back_hot", tPath + "browser_back_act.png");
			tRegistry.addImage("browser_forward_hot", tPath + "browser_forward_act.png");
			tRegistry.addImage("browser_stop_hot", tPath + "browser_stop_act.png");
			tRegistry.addImage("browser_refresh_hot", tPath + "browser_reload_act.png");
			tRegistry.addImage("browser_local_hot", tPath + "browser_home_act.png");
			tRegistry.addImage("browser_online_hot", tPath + "browser_online_act.png");
		}
	}

	@Override
	protected void createContents() {
		// Lays out toolbar and browser in a one-column grid with zero margins, so the browser sits
		// flush under the toolbar.
		super.createContents();
		// Create all your controls
		Composite tComposite = getComposite();
		GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tComposite.setLayout(tLayout);

		loadImages();
		FImageRegistry tRegistry = FImageRegistry.getInstance();
		ToolBar tToolBar = new ToolBar(tComposite, SWT.FLAT);
		ToolItem itemBack = new ToolItem(tToolBar, SWT.PUSH);
		itemBack.setText("Back");
		itemBack.setImage(tRegistry.getImage("browser_back"));
		itemBack.setHotImage(tRegistry.getImage("browser_back_hot"));
		ToolItem itemForward = new ToolItem(tToolBar, SWT.PUSH);
		itemForward.setText("Forward");
		itemForward.setImage(tRegistry.getImage("browser_forward"));
		itemForward.setHotImage(tRegistry.getImage("browser_forward_hot"));
		ToolItem itemStop = new ToolItem(tToolBar, SWT.PUSH);
		itemStop.setText("Stop");
		itemStop.setImage(tRegistry.getImage("browser_stop"));
		itemStop.setHotImage(tRegistry.getImage("browser_stop_hot"));
		ToolItem itemRefresh = new ToolItem(tToolBar, SWT.PUSH);
		itemRefresh.setText("Refresh");
		itemRefresh.setImage(tRegistry.getImage("browser_refresh"));
		itemRefresh.setHotImage(tRegistry.getImage("browser_refresh_hot"));

		// The GridData below makes the browser take all extra width and height, leaving the
		// toolbar at its preferred size.
		mBrowser = new Browser(tComposite, 0);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;

		mBrowser.setLayoutData(data);

		// One listener serves all four items and dispatches on the item's text, so a changed
		// button label must also change the matching case.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				ToolItem item = (ToolItem) event.widget;
				String string = item.getText();
				switch (string) {
				case "Back":
					getBrowser().back();
					break;
				case "Forward":
					getBrowser().forward();
					break;
				case "Stop":
					getBrowser().stop();
					break;
				case "Refresh":
					getBrowser().refresh();
					break;

				// A label without a case is only printed to standard output.
				default:
					System.out.println(string);
					break;
				}
			}
		};

		itemBack.addListener(SWT.Selection, listener);
		itemForward.addListener(SWT.Selection, listener);
		itemStop.addListener(SWT.Selection, listener);
		itemRefresh.addListener(SWT.Selection, listener);

		tComposite.layout();

	}

	// ---Helper------------------------------

	/**
	 * Manage submenus in the toolbar.
	 */
	class DropdownSelectionListener extends SelectionAdapter {
		private ToolItem dropdown;
		private Menu menu;

		/**
		 * Constructor.
		 * 
		 * @param dropdown
		 *            the tool item owning the menu
		 */
		public DropdownSelectionListener(ToolItem dropdown) {
			this.dropdown = dropdown;
			// The menu belongs to the shell of the toolbar that holds the item.
			menu = new Menu(dropdown.getParent().getShell());
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle rect = item.getBounds();
			// Item bounds are relative to the toolbar, so they are converted to display
			// coordinates; e.g. an item at (10,0) with height 22 on a toolbar whose origin is at
			// (110,50) gives a menu at (120,72).
			Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
			menu.setLocation(pt.x, pt.y + rect.height);
			menu.setVisible(true);
		}
	}

	/**
	 * show the given URL in the browser.
	 * 
	 * @param pURL
	 *            URL to show
	 */
	void setUrl(String pURL) {
		mBrowser.setUrl(pURL);
	}

	// --- Getter & Setter and Link handling ---------------

	/**
	 * Returns the mBrowser.
	 * 
	 * @return Returns the mBrowser.
	 */
	public synchronized final Browser getBrowser() {
		return mBrowser;
	}

	@Override
	public void clear() {
		// Resetting the view means loading the start address again; the stored last_used value is
		// left as it is.
		mBrowser.setUrl(startUrl());
	}

	/**
	 * The portal address: setting <code>lacs/url</code>, else the public portal.
	 *
	 * @return the address a new view loads
	 */
	static String startUrl() {
		// Uses the "url" setting of the "lacs" section; an empty setting falls back to the
		// built-in portal address.
		String tUrl = FApp.AppDb.getSettings().property("lacs", "url");
		return tUrl.isEmpty() ? "https://lacs.devicecloud.example/" : tUrl;
	}
}
