/*
 * Embeds a browser that shows a local HTML map page and drives it by running JavaScript calls
 * built from GPS fixes. createContents sets the flag defaults, builds the toolbar, then tries to
 * create the browser; if that throws an SWTError, an error panel is shown and the toolbar is
 * hidden. Three toolbar checkboxes write the flags that are passed into the JavaScript calls.
 * While the "play" item is checked, each position notification drains the map cache through
 * playRoute on the display thread.
 */
package de.jallefen.plugins.map.google;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.gps.FGpsGprmc;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.map.FMapControl;
import de.jallefen.plugins.map.FMapView;
import de.jallefen.util.FImageRegistry;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FGoogleMapsView extends FMapView {

    final String       mWindowTitle = "Google Maps View";
    private Browser    mBrowser;
    private Browser    mDebugBrowser;
    /**
     * Holds the initial bounds, 600 by 500 pixels at the origin.
     */
    private Rectangle  mSize;
    private ToolBar    mToolbar;
    /**
     * These three flags mirror the toolbar checkboxes and are written only by their listeners
     * after createContents.
     */
    private boolean    mFollowEvents;
    private boolean    mFitToMap;
    private boolean    mShowTrace;
    /**
     * Keyed by "console", "clear", "save", "play" and "stop"; notifyPosition and playRoute read
     * "play", and toggleDebugConsole reads "console".
     */
    private HashMap<String, ToolItem> mToolItems;
    private FImageRegistry            mRegistry;

    public FGoogleMapsView(FMapControl pControl, FNode pSaved) {
        super(pControl, pSaved, 212);
    }

    @Override
    protected String getWindowTitle() {
        return mWindowTitle;
    }

    @Override
    protected void createContents() {
        // The defaults must be set before createToolbar, which copies them into the initial
        // checkbox selections.
        mFollowEvents = true;
        mFitToMap = true;
        mShowTrace = false;
        // The map must exist before createToolbar puts items into it.
        mToolItems = new HashMap<String, ToolItem>();
        mRegistry = FImageRegistry.getInstance();

        mSize = new Rectangle(0, 0, 600, 500);
        setBounds(mSize);

        // Main layout
        GridLayout tLayout = new GridLayout(1, false);
        // shared by this view and the browser
        GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
        { // Main layout (vertical)
            // With zero margins, the browser fills the view edge to edge.
            tLayout.marginHeight = 0;
            tLayout.marginWidth = 0;

            setLayoutData(tData);
            setLayout(tLayout);
        }

        // Main content area (browser object)
        String tBrowserError = "Unknown error while initializing browser engine.";

        // The toolbar is created before the browser, so in the one-column grid it sits above it.
        createToolbar();

        try {
            // If this constructor throws, mBrowser stays null, and that selects the error panel
            // below.
            mBrowser = new Browser(this, 4);
            mBrowser.setLayoutData(tData);
        } catch (SWTError e) {
            // display error in dialog
            tBrowserError = e.getMessage();
        }

        if (mBrowser == null) {
            createBrowserNotFoundErrorDialog(tBrowserError);
        } else {
            // The execute calls in this class call JavaScript functions by name in the page loaded
            // here.
            mBrowser.setUrl(FApp.App.getPath("data")
                            + "html/maps/google/index.html");
        }
    }

    private void createToolbar() {

        /*
         * TODO: - move this to configuration - provide a central icon registry
         * (along with sizes) - improve naming (maybe too)
         */
        String tIconDir = FApp.App.getPath("data")
                          + "images/icons/actions/16x16/";

        // The icons are registered under these keys before the tool items look them up by the same
        // keys.
        FImageRegistry tRegistry = FImageRegistry.getInstance();
        // toolbar icons
        tRegistry.addImage("toolitem_clear", tIconDir + "edit-clear.png");
        tRegistry.addImage("toolitem_save", tIconDir + "document-save.png");
        // recording / playback buttons
        tRegistry.addImage("controls_start", tIconDir
                                             + "media-playback-start.png");
        tRegistry.addImage("controls_stop", tIconDir
                                            + "media-playback-stop.png");
        tRegistry.addImage("controls_record", tIconDir + "media-record.png");
        tRegistry.addImage("controls_bug", tIconDir + "bug.png");

        // --- create the toolbar
        mToolbar = new ToolBar(this, SWT.FLAT);

        // --- debug console
        mToolItems.put("console", new ToolItem(mToolbar, SWT.CHECK));
        // The check item flips on each click, and the listener reads the new state to add or
        // remove the console.
        mToolItems.get("console").setImage(tRegistry.getImage("controls_bug"));
        mToolItems.get("console").setToolTipText("Show JavaScript/CSS debug console");
        mToolItems.get("console").addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent tEvent) {
                toggleDebugConsole();
            }
            public void widgetDefaultSelected(SelectionEvent e) { }
        });
        // Separator items only divide groups of buttons.
        new ToolItem(mToolbar, SWT.SEPARATOR);

        // --- clear map button
        mToolItems.put("clear", new ToolItem(mToolbar, SWT.PUSH));
        mToolItems.get("clear").setImage(tRegistry.getImage("toolitem_clear"));
        mToolItems.get("clear").setToolTipText("Clear map and recorded data");

        // --- save map button
        mToolItems.put("save", new ToolItem(mToolbar, SWT.PUSH));
        mToolItems.get("save").setImage(tRegistry.getImage("toolitem_save"));
        mToolItems.get("save").setToolTipText("Save and export data to file");

        new ToolItem(mToolbar, SWT.SEPARATOR);

        // --- play record button
        mToolItems.put("play", new ToolItem(mToolbar, SWT.CHECK));
        mToolItems.get("play").setImage(tRegistry.getImage("controls_start"));
        mToolItems.get("play").setToolTipText("Play current record data");
        // Play starts checked, so the first position notification already starts playback.
        mToolItems.get("play").setSelection(true);

        // --- stop map button
        mToolItems.put("stop", new ToolItem(mToolbar, SWT.PUSH));
        mToolItems.get("stop").setImage(tRegistry.getImage("controls_stop"));
        mToolItems.get("stop").setToolTipText("Stop play or record");

        // --- separator
        new ToolItem(mToolbar, SWT.SEPARATOR);

        // --- follow events checkbox
        final Button tFollowChbx = new Button(mToolbar, SWT.CHECK);
        tFollowChbx.setText("Follow Events");
        // Packing first gives the checkbox its natural size; the hosting separator then takes that
        // width before setControl places the checkbox in it.
        tFollowChbx.pack();
        tFollowChbx.setSelection(mFollowEvents);
        tFollowChbx.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent tEvent) {
                mFollowEvents = tFollowChbx.getSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e) { }
        });
        final ToolItem tFollowSep = new ToolItem(mToolbar, SWT.SEPARATOR);
        // If the packed checkbox is, say, 110 pixels wide, the separator becomes 110 pixels wide,
        // so the label is not clipped.
        tFollowSep.setWidth(tFollowChbx.getSize().x);
        tFollowSep.setControl(tFollowChbx);

        // --- fit map checkbox
        final Button tFitMapChbx = new Button(mToolbar, SWT.CHECK);
        tFitMapChbx.setText("Fit Map");
        tFitMapChbx.pack();
        tFitMapChbx.setSelection(mFitToMap);
        tFitMapChbx.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent tEvent) {
                mFitToMap = tFitMapChbx.getSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e) { }
        });        
        final ToolItem tFitMapSep = new ToolItem(mToolbar, SWT.SEPARATOR);
        tFitMapSep.setWidth(tFitMapChbx.getSize().x);
        tFitMapSep.setControl(tFitMapChbx);

        // --- show trace checkbox
        final Button tTraceChbx = new Button(mToolbar, SWT.CHECK);
        tTraceChbx.setText("Show Trace");
        tTraceChbx.pack();
        tTraceChbx.setSelection(mShowTrace);
        tTraceChbx.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent tEvent) {
                mShowTrace = tTraceChbx.getSelection();
            }
            public void widgetDefaultSelected(SelectionEvent e) { }
        });        
        final ToolItem tTraceSep = new ToolItem(mToolbar, SWT.SEPARATOR);
        tTraceSep.setWidth(tTraceChbx.getSize().x);
        tTraceSep.setControl(tTraceChbx);

        // Sizes the toolbar to fit all items, including the three hosted checkboxes.
        mToolbar.pack();
    }

    /**
     * Builds a two-column panel: the error icon spans both rows on the left, with the message and
     * a download hint stacked on the right.
     */
    private void createBrowserNotFoundErrorDialog(String pBrowserError) {

        Composite tError = new Composite(this, 4);
        {
            // -- page layout for error message page
            GridLayout tErrorLayout = new GridLayout(2, false);
            tErrorLayout.horizontalSpacing = 12; // 12 pixel horizontal spacing
            tErrorLayout.marginBottom = 12; // 12 pixel margin at bottom
            tErrorLayout.marginWidth = 12;
            tError.setLayout(tErrorLayout);
            tError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }

        // -- error image
        Label tErrorImage = new Label(tError, 4);
        {
            GridData tErrorImageGridData = new GridData();
            tErrorImageGridData.verticalSpan = 2; // join over two rows
            tErrorImageGridData.verticalAlignment = SWT.TOP;
            tErrorImage.setLayoutData(tErrorImageGridData);

            // The platform's standard error icon is used, so no image file is needed.
            tErrorImage.setImage(getDisplay().getSystemImage(SWT.ICON_ERROR));
        }

        // -- text for error message
        Label tText = new Label(tError, 4);
        {
            // A null message is printed as the text "null" by string concatenation.
            tText.setText("Could not instantiate Browser:\n" + pBrowserError);
        }

        // -- clickable link to mozilla homepage (for download)
        Link tLink = new Link(tError, 4);
        {
            tLink.setText("Please visit\n"
                + "<A>http://developer.mozilla.org/en/docs/XULRunner</A>");
        }

        // The toolbar is hidden whenever no browser exists.
        mToolbar.setVisible(false);

        // Resizes the view to fit the error panel.
        pack();
    }

    @Override
    public void notifyPosition(FGpsGprmc pGprmc) {
        // syncExec runs the step on the SWT UI thread and blocks the notifying thread until it
        // finishes.
        if (mToolItems.get("play").getSelection()) {
            ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
                public void run() {
                    // Takes the next cached fix and starts the playback chain.
                    playRoute(getMapCache().next());
                }
            });
        }
    }

    /**
     * A fix is shown only when its state is "A" in any letter case; other fixes are skipped but
     * still advance playback. While play stays checked, the next cached fix is scheduled the same
     * way; the chain stops when the cache yields null, play is unchecked, or there is no browser.
     * Called on the UI thread, syncExec runs the runnable at once, so each step nests inside the
     * previous one.
     */
    public void playRoute(FGpsGprmc pGprmc) {
        if ((mBrowser != null) && (pGprmc != null)) {
            if (pGprmc.mState.toUpperCase().equals("A"))
                showSinglePosition(pGprmc);

            if (mToolItems.get("play").getSelection()) {
                ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
                    public void run() {
                        playRoute(getMapCache().next());
                    }
                });
            }
        }
    }

    public void hideInvalidPosition() {
        // Only clears the invalid markers on the page; the cache is left unchanged.
        mBrowser.execute("resetInvalidMarkers()");
    }

    /**
     * Resets the markers, adds one per cached invalid fix, then renders them with the fit flag.
     * For example, a fix at latitude 52.5 and longitude 13.4 sends "addInvalidMarkers( 52.5, 13.4
     * )".
     */
    public void showInvalidPosition() {
        mBrowser.execute("resetInvalidMarkers()");
        List<FGpsGprmc> tInvalidPositions = getMapCache().getInvalidPositions();
        for (FGpsGprmc tGprmc : tInvalidPositions) {
            mBrowser.execute("addInvalidMarkers( "
                         + tGprmc.mLatDeg + ", "
                         + tGprmc.mLongDeg + " )");          
        }
        mBrowser.execute("renderInvalidMarkers( "
                + mFitToMap + " )");
    }

    @Override
    public void showTrace(List<FGpsGprmc> pGprmcList) {
        // Each fix with state "A" extends the line by one updateLine call, in list order; other
        // fixes add nothing.
        for (FGpsGprmc tGprmc : pGprmcList) {
            if (tGprmc.mState.toUpperCase().equals("A"))
                mBrowser.execute("updateLine( "
                             + tGprmc.mLatDeg + ", "
                             + tGprmc.mLongDeg + " )");                
        }
    }

    @Override
    protected void showMultiPositions(List<FGpsGprmc> pGprmcList) {
    }

    @Override
    protected void showSinglePosition(FGpsGprmc pGprmc) {
        // The follow flag is appended as the literal text true or false, so the page receives a
        // JavaScript boolean.
        mBrowser.execute("showSinglePosition( "
                     + pGprmc.mLatDeg + ", "
                     + pGprmc.mLongDeg + ", "
                     + mFollowEvents + " )");
    }

    /**
     * When checked, a second browser is added below the main one and the window grows by 200
     * pixels; when unchecked, that browser is disposed and the window shrinks by the same 200, so
     * the height returns to where it was.
     */
    public void toggleDebugConsole() {
        if (mToolItems.get("console").getSelection()) {
            mDebugBrowser = new Browser(this, 4);
            mDebugBrowser.setLayoutData(new GridData(SWT.FILL,
                                                     SWT.FILL,
                                                     true,
                                                     true));
            // Loads the browser engine's built-in JavaScript and CSS console page.
            mDebugBrowser.setUrl("chrome://global/content/console.xul");
            Point tSize = getSize();
            setSize(tSize.x, tSize.y + 200);
        } else {
            mDebugBrowser.dispose();
            Point tSize = getSize();
            setSize(tSize.x, tSize.y - 200);
        }
    }
}
