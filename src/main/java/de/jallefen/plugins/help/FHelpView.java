/*
 * Shows help pages in an embedded SWT browser inside a bordered, resizable window with a
 * navigation toolbar above it. createContents builds the toolbar and the browser, and the
 * constructor then loads the start page into that browser. Toolbar images are registered once per
 * class in the shared image registry and fetched by key. setUrl lets the owning control open any
 * page.
 */
package de.jallefen.plugins.help;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FBorderView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FHelpView extends FBorderView
{
    /**
     * Loaded when the view opens; onlineURL holds the same address.
     */
    private String startURL  = "http://updates.vendor.example/workbench/.help/workbench2/index.html";
    /**
     * Built from the application's data path, with the help files under doc/workbench/ below it.
     */
    private String localURL  = "file://" + FApp.App.getPath("data") + "doc/workbench/index.html";
    private String onlineURL = "http://updates.vendor.example/workbench/.help/workbench2/index.html";
    /**
     * Shared by all instances, so the registry entries are added only once per class.
     */
    private static boolean sImagesInitialized = false;
    private Browser mBrowser;

    public FHelpView(FControl pControl, FNode pSaved)
    {
        super(pControl, "Help", pSaved, SWT.TITLE | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);

        // A null saved node marks a new view: the plugin name and the create action are stored in
        // its config node, and it gets a 480 by 640 size with a 200 by 200 minimum.
        if (pSaved == null)
        {
            getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
            getConfigNode().putProperty("create", "help_show");

            setMinimumSize(200, 200);
            setSize(480, 640);
        }

        // Relies on createContents having already set mBrowser; the main shell is then forced to
        // take focus.
        mBrowser.setUrl(startURL);
        ((FSwtApp)FApp.App).getShell().forceFocus();
        ((FSwtApp)FApp.App).getShell().forceActive();

    }

    /**
     * {@inheritDoc}
     */
    protected void createContents()
    {
        super.createContents();

        Composite tComposite = getComposite();

        GridLayout tLayout = new GridLayout();
        tLayout.marginHeight = 0;
        tLayout.marginWidth = 0;

        tComposite.setLayout(tLayout);

        // Registration comes first so that the keys fetched below exist in the registry.
        loadImages();
        FImageRegistry tRegistry = FImageRegistry.getInstance();

        final ToolBar tToolBar = new ToolBar(tComposite, SWT.FLAT);

        // Each item gets a plain image and a hot image shown while the pointer hovers over it; its
        // text is also what the listener switches on.
        final ToolItem itemBack = new ToolItem(tToolBar, SWT.PUSH);
        itemBack.setText("Back");
        itemBack.setImage(tRegistry.getImage("browser_back"));
        itemBack.setHotImage(tRegistry.getImage("browser_back_hot"));

        final ToolItem itemForward = new ToolItem(tToolBar, SWT.PUSH);
        itemForward.setText("Forward");
        itemForward.setImage(tRegistry.getImage("browser_forward"));
        itemForward.setHotImage(tRegistry.getImage("browser_forward_hot"));

        final ToolItem itemStop = new ToolItem(tToolBar, SWT.PUSH);
        itemStop.setText("Stop");
        itemStop.setImage(tRegistry.getImage("browser_stop"));
        itemStop.setHotImage(tRegistry.getImage("browser_stop_hot"));

        final ToolItem itemRefresh = new ToolItem(tToolBar, SWT.PUSH);
        itemRefresh.setText("Refresh");
        itemRefresh.setImage(tRegistry.getImage("browser_refresh"));
        itemRefresh.setHotImage(tRegistry.getImage("browser_refresh_hot"));

        final ToolItem itemLocal = new ToolItem(tToolBar, SWT.PUSH);
        itemLocal.setText("Local");
        itemLocal.setImage(tRegistry.getImage("browser_local"));
        itemLocal.setHotImage(tRegistry.getImage("browser_local_hot"));

        final ToolItem itemOnline = new ToolItem(tToolBar, SWT.PUSH);
        itemOnline.setText("Online");
        itemOnline.setImage(tRegistry.getImage("browser_online"));
        itemOnline.setHotImage(tRegistry.getImage("browser_online_hot"));

        tToolBar.pack();

        // The one-column grid places the browser below the toolbar, and the fill and grab settings
        // give it all the remaining space.
        mBrowser = new Browser(tComposite, SWT.NONE);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.verticalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        mBrowser.setLayoutData(data);

        // Listener
        Listener listener = new Listener()
        {
            public void handleEvent(Event event)
            {
                // One listener serves all six buttons and tells them apart by label, so an item's
                // text and its branch here must change together.
                ToolItem item = (ToolItem)event.widget;
                String string = item.getText();
                // Back, Forward, Stop and Refresh act on the browser's own history and current
                // load; Local and Online load the addresses held in the fields.
                if (string.equals("Back"))
                {
                    FHelpView.this.getBrowser().back();
                }
                else if (string.equals("Forward"))
                {
                    FHelpView.this.getBrowser().forward();
                }
                else if (string.equals("Stop"))
                {
                    FHelpView.this.getBrowser().stop();
                }
                else if (string.equals("Refresh"))
                {
                    FHelpView.this.getBrowser().refresh();
                }
                else if (string.equals("Local"))
                {
                    FHelpView.this.getBrowser().setUrl(localURL);
                }
                else if (string.equals("Online"))
                {
                    FHelpView.this.getBrowser().setUrl(onlineURL);
                }
            }
        };

        itemBack.addListener(SWT.Selection, listener);
        itemForward.addListener(SWT.Selection, listener);
        itemStop.addListener(SWT.Selection, listener);
        itemRefresh.addListener(SWT.Selection, listener);
        itemLocal.addListener(SWT.Selection, listener);
        itemOnline.addListener(SWT.Selection, listener);

        tComposite.layout();
    }

    /**
     * Used by FHelpControl.showUrl to send the browser to another page.
     */
    void setUrl(String pURL)
    {
        mBrowser.setUrl(pURL);
    }

    /**
     * Loads the browser images from the data images folder, once.
     */
    private static void loadImages()
    {
        // Locks on the class because the flag is static; the flag is set before the images are
        // added, so later calls return at once.
        synchronized (FHelpView.class)
        {
            if (sImagesInitialized)
            {
                return;
            }

            sImagesInitialized = true;
            FImageRegistry tRegistry = FImageRegistry.getInstance();
            String tPath = FApp.App.getPath("data") + "images/";

            tRegistry.addImage("browser_back", tPath + "browser_back_no.png");
            tRegistry.addImage("browser_forward", tPath + "browser_forward_no.png");
            tRegistry.addImage("browser_stop", tPath + "browser_stop_no.png");
            // Keys are named after the toolbar actions: refresh uses the reload pictures and local
            // uses the home pictures, and each _hot key maps to the matching _act file.
            tRegistry.addImage("browser_refresh", tPath + "browser_reload_no.png");
            tRegistry.addImage("browser_local", tPath + "browser_home_no.png");
            tRegistry.addImage("browser_online", tPath + "browser_online_no.png");

            tRegistry.addImage("browser_back_hot",
                    tPath + "browser_back_act.png");
            tRegistry.addImage("browser_forward_hot",
                    tPath + "browser_forward_act.png");
            tRegistry.addImage("browser_stop_hot",
                    tPath + "browser_stop_act.png");
            tRegistry.addImage("browser_refresh_hot",
                    tPath + "browser_reload_act.png");
            tRegistry.addImage("browser_local_hot",
                    tPath + "browser_home_act.png");
            tRegistry.addImage("browser_online_hot",
                    tPath + "browser_online_act.png");
        }
    }

    public synchronized final Browser getBrowser()
    {
        return mBrowser;
    }

    /**
     * {@inheritDoc}
     */
    public void clear()
    {
        // Clearing loads a fixed page, not startURL, instead of blanking the browser.
        mBrowser.setUrl("http://www.vendor.example/workbench/index.html");
    }
}
