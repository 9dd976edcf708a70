/*
 * Terminal-style SWT view: a vertical sash of console panes shows link traffic, and a single-line
 * text entry, mirrored by a hex entry in details mode, builds commands that are sent downstream
 * through the control's link filter. On Enter, either entry stores both fields in two ring-buffer
 * histories. It then optionally prefixes $PFAL, appends a checksum and CR/LF according to the
 * view's config node, echoes the command to every pane and sends it. Incoming and outgoing data
 * reach the panes through setFilter() and updateOutgoin(), which run on the display thread and
 * test each pane's own filter terms before adding text. Methods that touch widgets rely on
 * createContents having built them; it also restores panes and applies saved visibility flags,
 * with the application-wide simple mode setting applied last so it decides the final layout. Most
 * user choices are written back to the config node as "1"/"0" strings and read again on the next
 * build.
 */
package de.jallefen.plugins.console;

import de.jallefen.IGlobals;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.editor.IEditor;
import de.jallefen.plugins.feature.FFeatureView;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/* ============================================================================ */

public class FConsoleView extends FBorderView
  {
  FLogger                  mLogger     = FLoggerFactory.getLogger(getClass());
  /**
   * Keys in the view's own config node; the toggle methods always write "1" or "0" under them, and
   * the Enter handlers compare against "1".
   */
  private static String    SETTINGS_SHOW_TIMESTAMP = "showTimestamp";
  private static String    SENDER_APPEND_CR         = "sender_append_CR";
  private static String    SENDER_APPEND_LF         = "sender_append_LF";

  /**
   * Sidebar id handed to the panes through addSideBar and removeSideBar; getSideBarContent answers
   * it with the last timestamp.
   */
  public static final int  SB_TIMESTAMP    = 1;

/* ============================================================================ */

class dataFlowItemListener implements SelectionListener
  {
  /**
   * Default selection and plain selection both flip the mode, so every way of activating the menu
   * item has the same effect.
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent arg0)
    {
    toogleDataFlowMode();
    }
    @Override
    public void widgetSelected(SelectionEvent arg0)
    {
    toogleDataFlowMode();
    }
  }
  
/* ============================================================================ */

class senderAppenderItemListener implements SelectionListener
  {
  /**
   * Shared by the CR and the LF item; toogleSenderAppender reads both check states itself, so it
   * does not matter which item fired.
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent arg0)
    {
    toogleSenderAppender();
    }
    @Override
    public void widgetSelected(SelectionEvent arg0)
    {
    toogleSenderAppender();
    }
  }

  
/* ============================================================================ */

class timestampItemListener implements SelectionListener
  {
  /**
   * Both selection kinds re-read the check state and rebuild the timestamp sidebars of all panes.
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent arg0)
    {
    toogleTimestampVisibility();
    }
  @Override
  public void widgetSelected(SelectionEvent arg0)
    {
    toogleTimestampVisibility();
    }
  }

  
public static String sCaption = "Console View";

/* ============================================================================ */

private static final int       HISTORY_MAX   = 1000;  // max. number of input history lines

  
  /**
   * Parent of every console pane, stacked vertically; maximizePane and removePane switch its
   * maximized control.
   */
  private SashForm					mSash;
  /**
   * Panes in creation order; every fan-out loop (text, font, block, clear, sidebar) walks this
   * list.
   */
  private ArrayList<FSimpleConsolePane>  mTextPanes;
	/**
	 * Highest pane number handed out or restored so far; new panes take the next value.
	 */
	private int					mPaneNumber;
  private StyledText  mEntry;
	
	/**
	 * Ring buffer of sent entry lines: the live entries are the mHistoryCount slots starting at
	 * mHistoryBegin, wrapping modulo HISTORY_MAX.
	 */
	private String[] mHistory;

	private int mHistoryBegin;
	private int mHistoryCount;
	/**
	 * Counts steps back from the newest entry while browsing: 1 is the newest line and
	 * mHistoryCount the oldest.
	 */
	private int mHistoryItem; // 0 if current entry is to be edited (not history)
	
	/**
	 * Same ring-buffer scheme as mHistory, but for the hex field and browsed with the arrow keys
	 * inside mHexText.
	 */
	private String[] mBinHistory;

	private int mBinHistoryBegin;
	private int mBinHistoryCount;
	private int mBinHistoryItem; // 0 if current entry is to be edited (not history)
	/* Composite, hosting the Details */
	public Composite mDetails, mHorizontal, mBinDetails;
	
	private Button mPFAL;
	private Button mCRC;
	
	/**
	 * Last font given to setFont; addPane hands it to new panes and getFontData reads it for the
	 * font dialog.
	 */
	private Font mFont;
	
	/**
	 * Wall-clock time as HH:MM:SS, set by assignTimestamp; null until the first call.
	 */
	private String      mTimestamp;
	
	private ToolItem mBlockAll;
	/**
	 * Hex twin of mEntry, shown only while the Details toggle is on; its spaces are stripped
	 * before decoding.
	 */
	private StyledText mHexText;

	/* this var holds the pos in the mHexText Widget */
	private int mPos = 0;
  /* buf holds the bytes received or send */
  private static byte[] mBuf; //TODO: implement
  
  
	/**
	 * Set in createContents; setGridDataVisible re-lays it out, so that method needs
	 * createContents to have run.
	 */
	private Composite mComposite;
	private Composite mSimple;
	/* Button to set Details View */
	Button mDetailsButton;
	
	private StyledText        mHighlightText;
	StyledText mFilterText;
	Shell mDialog;
  private Composite        mToolBarComp;
  private ToolBar              mToolBar;
  private Menu                  mMenuBar;
  private MenuItem     mDataFlowItem;
  private MenuItem       mSendCrItem;
  private MenuItem       mSendLfItem;
  private MenuItem    mTimestampItem;
  
  /**
   * Terms parsed from mFilterText for the simple-mode bar; starts empty so that toArray builds a
   * new array.
   */
  String[] mFilter = new String[0];
  private Image mPauseHighlight;
  private Image mPauseNormal;
  private Image mPausePressed;
  private Image mClearHighlight;
  private Image mClearNormal;
  private Image mFilterHighlight;
  private Image mFilterNormal;
  private Image mFilterPressed;
  /**
   * Attached to a field's content only while that field has focus, so only the field the user is
   * typing in drives the other one.
   */
  private TextChangeListener mAsciiListener;
  private TextChangeListener mHexListener;
  /**
   * True when the compact icon bar replaces the toolbar, the filter rows and the details rows.
   */
  private boolean mSimpleMode = false;
  Shell mSettingsDialog;
  private FontDialog mFontDialog;
  private Button mPause;
  private Button mClear;
  private Button mFilterButton;
  /**
   * Charset name read once when the view is built; setHexText and charsToByte encode entry text
   * with it.
   */
  private String mEncoding = (String) FApp.AppDb.getSettings().node("appearance","encoding").getProperty("encoding");
  // all nibble char values
  
  private static final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
  /**
   * Builds the view; only a brand-new view (no saved node) gets its plugin and create keys, the
   * configured font, a default size and the title. When the view is restored from a saved node
   * none of this runs here.
   */
  public FConsoleView(FControl pControl, FNode pSaved){
    // create view in super class
    super(pControl, "Terminal", pSaved, SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.CLOSE);
    // The plugin and create properties are written only for a new view so that they are stored in
    // its config node.
    if (pSaved == null)
      {
      getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
      getConfigNode().putProperty("create", "cmdconsole_show");

      configureConsole();
      setMinimumSize(200, 150);
      setSize(500, 400);
      setTitle();
      }
    
  }
  
  /**
   * Reads font name, height and style from the terminal plugin settings, defaulting to Courier
   * New, height 8 and style 0, then applies the font and the simple-mode flag. Each setting is
   * used only when present, so partial settings mix with the defaults.
   */
  public void configureConsole(){
	  String tFontName = "Courier New" ;
	  int    tFontHeigt = 8 ;
	  int    tFontStyle = 0 ;
	  if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("consolefontname")){
	    tFontName = FApp.AppDb.getSettings().node("plugins", "terminal").property("consolefontname");
	  }
	  if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("consolefontheigt")){
	    // Integer.valueOf throws NumberFormatException if the stored height is not a whole number.
	    tFontHeigt = Integer.valueOf(FApp.AppDb.getSettings().node("plugins", "terminal").property("consolefontheigt"));
	  }
	  if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("consolefontstyle")){
	    tFontStyle = Integer.valueOf(FApp.AppDb.getSettings().node("plugins", "terminal").property("consolefontstyle"));
	  }
	  FontData tConfFont = new FontData(tFontName,tFontHeigt,tFontStyle);
	  setFont(new Font(((FSwtApp)FApp.App).getDisplay(), tConfFont));
	  // Simple mode is on only when consoleMode is exactly "1"; any other value turns it off, and
	  // a missing key leaves the field unchanged.
	  if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("consoleMode"))
	    mSimpleMode = FApp.AppDb.getSettings().node("plugins", "terminal").property("consoleMode").equals("1");
  }
  
  /**
   * updates the console output for outgoing data from control class
   */
  public synchronized void updateOutgoin()
  {
	  // The timestamp is taken on the calling thread, at call time, while the outgoing data is
	  // read later, when the posted runnable runs on the display thread; asyncExec returns to the
	  // caller without waiting.
	  assignTimestamp();
	  
	  ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable()
	  {
	    // Walks the panes in creation order; each pane gets the outgoing data at most once,
	    // because the filtered path breaks after its first add.
	    public void run()
	    {
	    	for (FSimpleConsolePane tPane : mTextPanes)
	    	{
	    		// A disposed pane ends the whole run, so panes after it in the list get no text
	    		// for this update.
	    		if (tPane.isDisposed()) return;
	    		
	    		/* Outgoing Filter set */
	    		if (tPane.mOutFilterEnable.getEnabled() && tPane.mOutFilterEnable.getSelection() && tPane.getOutFilter().length > 0 && tPane.mFilterEnable.getEnabled() && tPane.mFilterEnable.getSelection() && tPane.getFilter().length > 0)
	    		{
	        			// Used only when both the outgoing and the incoming filter of the pane are
	        			// enabled, checked and non-empty; term i of each list is tested together.
	        			for (int i = 0; i < tPane.getOutFilter().length; i++)
	        			{
	        			try
	    				{
	        			// An incoming term containing "pfal" in any case adds the outgoing data
	        			// plus the response of every view whose caption contains "Editor", and
	        			// calls nullifyResponce on each of those views.
	        			if (tPane.getFilter()[i].toLowerCase().contains("pfal"))
	        			{
	  						if (((FConsoleControl) getControl()).getOutgoingData() != null) tPane.addText(((FConsoleControl) getControl()).getOutgoingData(), false);
	  						/* Update mit jedem selektiertem Editor */
	  						FViewManager tManager = FViewManager.getManager();
	  						ArrayList<FView> tViews = tManager.getViews();
	  						// Walks the manager's views from last to first; each matching view is
	  						// cast to IEditor, so such a view must implement that interface.
	  						for (int x = tViews.size() - 1; x >= 0; x--)
	  						{
	  							FView tView = (FView) tViews.get(x);
	  							if (tView.getCaption().contains("Editor"))
	  							{
	  								tPane.addText(((IEditor) tView).getResponse(), false);
	  								((IEditor) tView).nullifyResponce();
	  							}
	  						}
	        			}
	        			// The term is skipped when it is null, or when neither it nor the incoming
	        			// term matches. For filter type 2 both are full regex matches against the
	        			// data; for other types the outgoing term is a case-sensitive substring
	        			// test, e.g. term "AT" matches data "AT+X".
	        			if ((tPane.getOutFilter()[i] == null)
	      						|| ((tPane.getFilterType() == 2) ?
	      						((!Pattern.matches(tPane.getOutFilter()[i], ((FConsoleControl) getControl()).getOutgoingData()))
	      								&& (!Pattern.matches(tPane.getFilter()[i], ((FConsoleControl) getControl()).getOutgoingData())))
	      								: !((FConsoleControl) getControl()).getOutgoingData().contains(tPane.getOutFilter()[i]) && !Pattern.matches(tPane.getFilter()[i], ((FConsoleControl) getControl()).getOutgoingData())))
	      							continue;
	    					}
	    				catch (Exception e)
	    				{
	    					// An exception while testing, such as an invalid regex, is printed and
	    					// control then falls through, so the data is still added to the pane.
	    					e.printStackTrace();
	    				}
	    				// The first matching term adds the data once and the break stops the
	    				// remaining terms.
	    				tPane.addText(((FConsoleControl) getControl()).getOutgoingData(), false);
	    				break;
	      				}
	    			}
	    			else
	    			{
	    				if (tPane.mOutFilterEnable.getText().toLowerCase().startsWith("pfal"))
	    				{
	    					System.out.println("PFAL");
	    				}
	    				// Without both filters active every outgoing chunk is added to the pane
	    				// unfiltered.
	    				tPane.addText(((FConsoleControl) getControl()).getOutgoingData(), false);
	    			}
	    		}
    		}
		});

	}

  
	/**
	 * Supplies the text of a pane sidebar: the last timestamp for SB_TIMESTAMP, an empty string
	 * for any other id.
	 */
	public String getSideBarContent(int pId)
	  {
	  switch (pId)
	    {
	    case SB_TIMESTAMP:
	    	return mTimestamp;
	    }
	  return "";
	  }
	
	/**
	 * Create contents of the view part
	 */
	@Override
	protected void createContents(){
		// Builds the whole widget tree, wires every listener and then restores panes and
		// visibility from the config node. The superclass must create the composite first because
		// getComposite is used below. Panes are created only after mTextPanes, mSash, mBlockAll
		// and mTimestampItem exist, since addPane reads all four.
		super.createContents();
		
		loadImages();
		
		// Menu Bar
		mMenuBar = new Menu(getShell(),SWT.BAR);
		// The menu bar belongs to the view's shell, so it appears on that window only.
		getShell().setMenuBar(mMenuBar);
		{
		    MenuItem fileMenuHeader = new MenuItem(mMenuBar,SWT.CASCADE);
		    {
			    fileMenuHeader.setText("&File");
			    Menu fileMenu = new Menu(getShell(), SWT.DROP_DOWN);
			    fileMenuHeader.setMenu(fileMenu);
			    {
			        MenuItem fileSaveItem = new MenuItem(fileMenu,SWT.NONE);
			        fileSaveItem.setText("&Save");
			    }
		    }
		}
		{
			MenuItem settingsMenuHeader = new MenuItem(mMenuBar,SWT.CASCADE);
			settingsMenuHeader.setText("&Settings");
			Menu settingsMenu = new Menu(getShell(),SWT.DROP_DOWN);
			settingsMenuHeader.setMenu(settingsMenu);
			{
				mDataFlowItem = new MenuItem(settingsMenu,SWT.CHECK);
				mDataFlowItem.setText("Continous &dataflow [local]"); //TODO: language support.
				// The check mark is initialised from the control's current mode rather than from
				// the config node.
				mDataFlowItem.setSelection(((FConsoleControl)getControl()).getDataFlowMode()==FConsoleControl.DataFlowMode.CONTINOUS);
				mDataFlowItem.addSelectionListener(new dataFlowItemListener());
				
				mSendCrItem = new MenuItem(settingsMenu,SWT.CHECK);
				mSendCrItem.setText("Add <CR> to outgoing data [local]");
				// CR and LF default to checked when the config node has no stored value.
				if (getConfigNode().containsPropertyName(SENDER_APPEND_CR))
				  { mSendCrItem.setSelection(getConfigNode().property(SENDER_APPEND_CR).equals("1")); }
				else
				  { mSendCrItem.setSelection(true); }
				mSendCrItem.addSelectionListener(new senderAppenderItemListener());
				
				mSendLfItem = new MenuItem(settingsMenu,SWT.CHECK);
				mSendLfItem.setText("Add <LF> to outgoing data [local]");
				if (getConfigNode().containsPropertyName(SENDER_APPEND_LF))
				  { mSendLfItem.setSelection(getConfigNode().property(SENDER_APPEND_LF).equals("1")); }
				else
				  { mSendLfItem.setSelection(true); }
				mSendLfItem.addSelectionListener(new senderAppenderItemListener());
				// Called once here so that both SENDER_APPEND keys are written to the config node
				// and the control's down separator matches the menu before any Enter key is
				// handled.
				toogleSenderAppender();
				   
				new MenuItem(settingsMenu,SWT.SEPARATOR);
				
				mTimestampItem = new MenuItem(settingsMenu,SWT.CHECK);
				mTimestampItem.setText("&Show timestamps [local]");
				// A missing key means timestamps are shown, and the "1" is written at once so
				// later reads find it.
				if (getConfigNode().containsPropertyName(SETTINGS_SHOW_TIMESTAMP))
				  { mTimestampItem.setSelection(getConfigNode().property(SETTINGS_SHOW_TIMESTAMP).equals("1")); }
				else
				  { 
				  mTimestampItem.setSelection(true);
				  getConfigNode().putProperty(SETTINGS_SHOW_TIMESTAMP, "1");
				  }
				mTimestampItem.addSelectionListener(new timestampItemListener());
			}
			
		}
		
	
		GridData tData;
		GridLayout tLayout;
		// All rows (toolbar, sash, entry row, hex row, details row, simple bar) are stacked in
		// this single-column grid in creation order.
		Composite comp = getComposite();
		mComposite = comp;
		// Layout
		tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;
	
		comp.setLayout(tLayout);
		mToolBarComp = new Composite(comp, SWT.NONE);
		{
			  GridLayout tToolLayout = new GridLayout();
	      tToolLayout.marginHeight = 0;
	      tToolLayout.marginWidth = 0;
	      tToolLayout.horizontalSpacing = 0;
	      tToolLayout.verticalSpacing = 0;
	      mToolBarComp.setLayout(tLayout);
	      mToolBarComp.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false));
		}
		// The toolbar items below are plain pushes except Stop All, which is a check item whose
		// state addPane copies to new panes.
		mToolBar = new ToolBar(mToolBarComp, SWT.FLAT);
		tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
		mToolBar.setLayoutData(tData);
		
		ToolItem tAddItem = new ToolItem(mToolBar,SWT.PUSH);
		tAddItem.setText("Add");
	
		ToolItem tClearAll = new ToolItem(mToolBar,SWT.PUSH);
		tClearAll.setText("Clear All");

		mBlockAll = new ToolItem(mToolBar,SWT.CHECK);
		mBlockAll.setText("Stop All");
		
		ToolItem tCloseAllItem = new ToolItem(mToolBar,SWT.PUSH);
		tCloseAllItem.setText("Close All");
			
			// Must exist before addPane runs further down; the counter starts at 0 so the first
			// new pane is numbered 1.
			mTextPanes = new ArrayList<FSimpleConsolePane>();
			mPaneNumber = 0;
		
			// The sash is the only row that grabs vertical space; all other rows keep their
			// preferred height.
			mSash = new SashForm(comp,SWT.VERTICAL);
			
			tData = new GridData(SWT.FILL,SWT.FILL,true,true);
			mSash.setLayoutData(tData);
			
			{
			tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
			/* Horizontal Console without Detailsview */
			mHorizontal = new Composite(comp,SWT.NONE);
			// Two columns: the entry stretches and the Details toggle keeps its natural size.
			mHorizontal.setLayoutData(tData);
			tLayout = new GridLayout();
			tLayout.marginWidth = 0;
			tLayout.marginHeight = 0;
			tLayout.marginTop = 3;
			tLayout.horizontalSpacing = 5;
			tLayout.verticalSpacing = 0;
			tLayout.numColumns = 2;
			mHorizontal.setLayout(tLayout);
			
			// Entry
			mEntry = new StyledText(mHorizontal,SWT.BORDER | SWT.SINGLE | SWT.FILL );
			tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
			mEntry.setLayoutData(tData);
			mEntry.setEditable(true);
			
			// Details toggle button
			mDetailsButton = new Button(mHorizontal,SWT.TOGGLE);
			mDetailsButton.setText("Details");
			tData = new GridData(GridData.CENTER,GridData.CENTER,false,false);
			mDetailsButton.setLayoutData(tData);
			}
			/* mBinDetails Composite holds the hex input field and its label */
			mBinDetails = new Composite(comp,SWT.NONE);
			
			// The hex field and its label form a two-column row that is shown or hidden together
			// with the details row.
			mHexText = new StyledText(mBinDetails,SWT.BORDER | SWT.SINGLE | SWT.FILL );
			{
			tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
			mHexText.setLayoutData(tData);
			mHexText.setEditable(true);
			mBinDetails.setLayoutData(tData);
			tLayout = new GridLayout();
			tLayout.marginWidth = 0;
			tLayout.marginHeight = 0;
			tLayout.horizontalSpacing = 0;
			tLayout.verticalSpacing = 0;
			tLayout.numColumns = 2;
			mBinDetails.setLayout(tLayout);
			mHexText.setLayoutData(tData);
			
			Label tHexLabel = new Label(mBinDetails, SWT.NONE);
			tHexLabel.setText("Hex Value");
			tData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
			tHexLabel.setLayoutData(tData);

			}
						
			// Four columns are declared, though only the PFAL and CRC check boxes are placed here.
			mDetails = new Composite(comp,SWT.NONE);
			/* Buttons PFAL and CRC */ 
			tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
			mDetails.setLayoutData(tData);
			
			tLayout = new GridLayout();
			tLayout.marginWidth = 0;
			tLayout.marginHeight = 0;
			tLayout.horizontalSpacing = 10;
			tLayout.verticalSpacing = 0;
			tLayout.numColumns = 4;
			mDetails.setLayout(tLayout);
			{
			
			// PFAL
			mPFAL = new Button(mDetails,SWT.CHECK);
			mPFAL.setText("PFAL");
			// PFAL and CRC default to unchecked; their later changes are stored by the shared
			// selection listener.
			if (getConfigNode().containsPropertyName("appendPFAL"))
			  { mPFAL.setSelection(getConfigNode().property("appendPFAL").equals("1")); }
			else
			  { mPFAL.setSelection(false); }
			
			// CRC
			mCRC = new Button(mDetails,SWT.CHECK);
			mCRC.setText("CRC");
			if (getConfigNode().containsPropertyName("appendCRC"))
			  { mCRC.setSelection(getConfigNode().property("appendCRC").equals("1")); }
			else
			  { mCRC.setSelection(false); }
			}
			// Compact bar for simple mode: pause, clear and filter icon buttons plus the filter
			// text; it starts excluded from the layout.
			mSimple = new Composite(comp,SWT.NONE);
			{
			tData = new GridData(SWT.FILL,GridData.CENTER,true,false);
			mSimple.setLayoutData(tData);
			tLayout = new GridLayout();
			tLayout.marginWidth = 0;
			tLayout.marginHeight = 0;
			tLayout.horizontalSpacing = 5;
			tLayout.verticalSpacing = 0;
			tLayout.numColumns = 7;
			mSimple.setLayout(tLayout);
			mPause = new Button(mSimple,SWT.TOGGLE);
			mPause.setImage(mPauseNormal);
			tData = new GridData(SWT.FILL,GridData.CENTER,false,false);
			// Each icon button is sized to its normal image, so the hover and pressed images
			// should share those bounds.
			tData.heightHint = mPause.getImage().getBounds().height;
			tData.widthHint = mPause.getImage().getBounds().width;
			mPause.setLayoutData(tData);
			mPause.setToolTipText("Pause");
			
			mClear = new Button(mSimple,SWT.NONE);
			mClear.setImage(mClearNormal);
			tData = new GridData(SWT.FILL,GridData.CENTER,false,false);
			tData.heightHint = mClear.getImage().getBounds().height;
			tData.widthHint = mClear.getImage().getBounds().width;
			mClear.setLayoutData(tData);
			mClear.setToolTipText("Clear");

			mFilterButton = new Button(mSimple,SWT.TOGGLE);
			mFilterButton.setImage(mFilterNormal);
			tData = new GridData(SWT.FILL,GridData.CENTER,false,false);
			tData.heightHint = mFilterButton.getImage().getBounds().height;
			tData.widthHint = mFilterButton.getImage().getBounds().width;
			mFilterButton.setLayoutData(tData);
			mFilterButton.setToolTipText("Filter");
			
			mFilterText = new StyledText(mSimple, SWT.BORDER | SWT.SINGLE | SWT.FILL);
			tData = new GridData(SWT.FILL,GridData.CENTER,true,true);
			// The small width hint only sets a minimum; the field grows because it grabs
			// horizontal space.
			tData.widthHint = 15;
			mFilterText.setLayoutData(tData);
			mFilterText.setToolTipText("Filter text");
			setGridDataVisible(mSimple, false);
			
			mFilterText.addExtendedModifyListener(new ExtendedModifyListener()
			{
        public void modifyText(ExtendedModifyEvent arg0)
        {
	        // mFilter is reset to an empty array before parsing so that toArray in
	        // setFilter(String) builds an array sized to the terms; the text is then persisted for
	        // the next build.
	        mFilter = new String[0];
					setFilter(mFilterText.getText());
					getConfigNode().putProperty("simplefilterText", mFilterText.getText());
        }
			});	
			MouseTrackListener tMouse = new MouseTrackListener(){
				public void mouseExit(MouseEvent event){
					resetImageIcon(event);
				}
				public void mouseHover(MouseEvent event){
					setHotImageIcon(event);
				}
				public void mouseEnter(MouseEvent event){}
			};
			// One listener serves all three buttons; it tells them apart by the event's widget.
			mPause.addMouseTrackListener(tMouse);
			mFilterButton.addMouseTrackListener(tMouse);
			mClear.addMouseTrackListener(tMouse);
			
			}
			
	    // Details rows stay hidden unless showDetails is "1"; the toggle button is set to match.
	    boolean tShow = false;
	    if (getConfigNode().containsPropertyName("showDetails"))
	      tShow = getConfigNode().property("showDetails").equals("1");
	    
	    setGridDataVisible(mDetails,tShow);
	    setGridDataVisible(mBinDetails,tShow);
	    mDetailsButton.setSelection(tShow);
	    
	    // initialize History
	    mHistory = new String[HISTORY_MAX];
			// Item 0 means the user is editing a fresh line; both histories start empty.
			mHistoryItem = 0;
			mHistoryCount = 0;
			mHistoryBegin = 0;
			// initialize Binary History
			mBinHistory = new String[HISTORY_MAX];
			mBinHistoryItem = 0;
			mBinHistoryCount = 0;
			mBinHistoryBegin = 0;
			
	      // initialize ASCII and HEX Listener for Textchange Event

			mAsciiListener = new TextChangeListener(){
				/**
				 * invoked when text is changed using
				 * StyledText methods
				 */
				public void textChanged(TextChangedEvent event){					
					// Edits in the entry refresh the hex field and the caret highlight only in
					// details mode; outside it the hex field is left untouched.
					if (mDetailsButton.getSelection()){
						// in details mode we need to to update hex text mask	
						setHexText();
						// highlight the corresponding hex byte in hex text mask 
						setStrike();
						
					}
				}
				// A whole-text replacement only rebuilds the hex field; no highlight is set.
				public void textSet(TextChangedEvent event) {
					if (mDetailsButton.getSelection()){
						setHexText();
					}	
				}	

				public void textChanging(TextChangingEvent event) {
					
				}
			};
			
		
			
			// Decodes the hex field into the entry while the hex field has focus. Since the
			// entry's own listener is detached at that point, writing into the entry does not
			// write back into the hex field.
			mHexListener = new TextChangeListener(){
				public void textChanging(TextChangingEvent arg0) {
					
				}
				
				public void textChanged(TextChangedEvent arg0) {
					
					// The entry is cleared first, so an odd digit count or a non-hex digit leaves
					// it empty.
					mEntry.setText("");
					// Spaces are removed, so "41 42" and "4142" decode alike.
					String tHex = FUtil.replace(mHexText.getText()," ","");
					
					// An odd count of digits is an incomplete byte and is ignored until the next
					// digit arrives.
					if (tHex.length() % 2 == 0){
						if(isHex(tHex)){
							// fill buffer
							charsToByte(tHex);
							mEntry.append(toAscii(tHex));
							StyleRange tStyle = new StyleRange();
							tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
							tStyle.fontStyle = SWT.BOLD;
							tStyle.underline = true;
							
							// Each byte takes three characters in the spaced hex text, so caret-2
							// divided by 3 gives the byte's index: caret 5 in "xx xx xx" gives
							// mPos 3 and entry index 1.
							mPos = (mHexText.getCaretOffset()-2);
							
							// A caret before the end of the first byte, or an empty decode, leaves
							// the entry without a highlight.
							if ((mPos < 0) || (mEntry.getCharCount() == 0)){
								return;
							}
							else{
								tStyle.start = mPos/3;
								
								tStyle.length = 1;
								mEntry.setStyleRange(tStyle);	
							}	 			
						}
						else{
							highlightNoHex();
						}
					}
						
					
				}
				
		

				// Same decoding as textChanged, run when the hex text is replaced as a whole.
				public void textSet(TextChangedEvent arg0) {
					mEntry.setText("");				
					String tHex = FUtil.replace(mHexText.getText()," ","");
					if (tHex.length() % 2 == 0){
						if(isHex(tHex)){
							// fill buffer
							charsToByte(tHex);
							mEntry.append(toAscii(tHex));
							StyleRange tStyle = new StyleRange();
							tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
							tStyle.fontStyle = SWT.BOLD;
							tStyle.underline = true;
							mPos = (mHexText.getCaretOffset()-2);
							
							if ((mPos < 0) || (mEntry.getCharCount() == 0)){
								return;
							}
							else{
								tStyle.start = mPos/3;
								
								// Two characters are highlighted here, while an edit highlights
								// one.
								tStyle.length = 2;
								mEntry.setStyleRange(tStyle);	
							}	 			
						}
						else{
							highlightNoHex();
						}
					}
						
					
					}
					
			
				
			};
			
			// Adding and removing the text listeners on focus ensures only the focused field
			// propagates into the other, which prevents the two listeners from feeding each other
			// in a loop.
			FocusListener tFocus = new FocusListener(){
				public void focusGained(FocusEvent pFe){				
					if (pFe.widget == mEntry){
						// The style is reset on focus changes so that highlights from the other
						// field's editing do not linger.
						mEntry.getContent().addTextChangeListener(mAsciiListener);
						resetEntryStyleRanges();
					}
					if (pFe.widget == mHexText){
						mHexText.getContent().addTextChangeListener(mHexListener);
						resetHexStyleRanges();
					}
						
				}
				public void focusLost(FocusEvent pFe){
					if (pFe.widget == mEntry){
						mEntry.getContent().removeTextChangeListener(mAsciiListener);
						resetEntryStyleRanges();
					}
					if (pFe.widget == mHexText){
						mHexText.getContent().removeTextChangeListener(mHexListener);
						resetHexStyleRanges();
					}
				}
			};
						
			
			mEntry.addFocusListener(tFocus);
			mHexText.addFocusListener(tFocus);
			
			// keyboard listener
			mEntry.addVerifyKeyListener(new VerifyKeyListener()
			{
					public void verifyKey(VerifyEvent e)
					{
						// stateMask must equal SWT.CONTROL exactly, so Ctrl combined with Shift or
						// Alt is not caught. The control code is sent followed by CRLF, and the
						// key event itself is not cancelled.
						boolean isCtrlC = (e.stateMask == SWT.CONTROL) && (e.character == 3);
						boolean isCtrlZ = (e.stateMask == SWT.CONTROL) && (e.character == 26);

						if (isCtrlZ) {
							try {
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(IGlobals.CTRL_Z);
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(IGlobals.CRLF);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						if (isCtrlC) {
							try {
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(IGlobals.CTRL_C);
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(IGlobals.CRLF);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
	        	// Enter sends the line. Both fields go into their histories before the text is
	        	// decorated, so recalled lines come back without PFAL, checksum or line endings.
	        	if ((e.character == SWT.CR) || (e.character == SWT.LF))
	        		{ // CR or LF - means to send a command
							String tText = mEntry.getText();
							
							String tHexText = mHexText.getText();
								
							// add to history
							addToHistory(tText);		
							// add to binary history
							addToBinHistory(tHexText);
							
							// Resets browsing so that the next Up arrow starts again from the
							// newest entry.
							mHistoryItem = 0;
							// if PFAL is selected, add pfal
							if (mPFAL.getSelection() && ! tText.toLowerCase().startsWith("$pfal,"))
								tText = "$PFAL," + tText;

		    	  // if CRC is selected, add crc
							if (mCRC.getSelection())
							  {
								// With CRC on, a line starting with "$" gets "*" plus the checksum
								// of everything after the "$"; otherwise "$" is added in front and
								// the checksum covers the whole line. E.g. "ABC" with PFAL and CRC
								// becomes "$PFAL,ABC*" followed by the checksum of "PFAL,ABC".
								if (tText.startsWith("$"))
								  tText += "*" + FGpsUtil.calc_check_sum(tText.substring(1));
								else
								  tText = "$" + tText + "*" + FGpsUtil.calc_check_sum(tText);
								}
							
							// The CR and LF keys were written by toogleSenderAppender during
							// createContents, so property() finds them here.
							if(getConfigNode().property(SENDER_APPEND_CR).equals("1"))
								{ tText += (String)"\r"; }
							if(getConfigNode().property(SENDER_APPEND_LF).equals("1"))
							  { tText += (String)"\n"; }
							
							// Cancelling the key keeps the line break out of the single-line
							// entry.
							e.doit = false;
							assignTimestamp();
						      
										// The decorated text, endings included, is echoed to every
										// pane before it is sent.
										for (IConsole tPane : mTextPanes)
											tPane.addText(tText, false);
							
							
							// send command
							try{
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(tText.getBytes());
							}
							catch (IOException tE)
							  { mLogger.error("failure while sending command: {}", tText);
                mLogger.error("Exception occured: {}", tE); }
							
							// Both fields are emptied after sending, whether or not the send
							// failed.
							mEntry.setText("");
							mHexText.setText("");
	        	}
						else if (e.keyCode == SWT.ARROW_UP)
		        	{
							// Get previous in the history
							if (mHistoryItem < mHistoryCount)
							{
								// Steps one entry older. E.g. begin 998, count 3: item 1 reads
								// slot (998+3-1)%1000 = 0, the newest, and item 3 reads slot 998,
								// the oldest; further Up presses do nothing.
								mHistoryItem ++;
								int t = (mHistoryBegin + mHistoryCount - mHistoryItem) % HISTORY_MAX;
								mEntry.setText(mHistory[t]);
								mEntry.setCaretOffset(mEntry.getCharCount());
							}
							e.doit = false;
	        		}
	        	else if (e.keyCode == SWT.ARROW_DOWN)
		        	{
							// Get next in the history
							if (mHistoryItem > 1)
							{
							// Steps one entry newer; from item 1 the next Down leaves history and
							// clears the entry.
							mHistoryItem--;
								int t = (mHistoryBegin + mHistoryCount - mHistoryItem) % HISTORY_MAX;
								mEntry.setText(mHistory[t]);
								mEntry.setCaretOffset(mEntry.getCharCount());
							}
							else if (mHistoryItem == 1)
							{
								mHistoryItem = 0;
								mEntry.setText("");
							}
							e.doit = false;
		        	}
						
						
						else if (e.keyCode == SWT.ARROW_LEFT)
						{
							// Verify listeners fire before the key moves the caret, so the
							// highlight is computed from the caret's position before the move.
							setHexText();
							mEntry.update();
							mHexText.update();
							resetHexStyleRanges();
							resetEntryStyleRanges();
							StyleRange tStyle = new StyleRange();
							tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
							tStyle.fontStyle = SWT.BOLD;
							tStyle.underline = true;
							StyleRange tEntryStyle = new StyleRange();
							tEntryStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
							tEntryStyle.fontStyle = SWT.BOLD;
							tEntryStyle.underline = true;

							// caret-2 is the index of the character just before where the caret
							// lands after moving left; at the start of the line there is nothing
							// to mark.
							mPos = (mEntry.getCaretOffset()-2);
							if (mPos < 0)
								return;
							tEntryStyle.start = mPos;
							tEntryStyle.length = 1 ;
							
							mEntry.setStyleRange(tEntryStyle);	
							// Character index k maps to hex offset 3k, two digits long; this lines
							// up only when every character encodes to one byte under mEncoding.
							tStyle.start = (mPos*3);
							tStyle.length = 2;
							if(mDetailsButton.getSelection())
								mHexText.setStyleRange(tStyle);
						}		
						else if (e.keyCode == SWT.ARROW_RIGHT)
						{
							// Recomputes the hex field and lets setStrike mark the character at
							// the caret's position before the move.
							setHexText();
							mEntry.update();
							setStrike();
						}
						else if (e.keyCode == SWT.BS)
						{
						}					
					}					
				});
			
			
			// Mirrors the entry's key handling for the hex field: Enter sends, Up and Down browse
			// the binary history, and Left and Right move the highlight in both fields.
			mHexText.addVerifyKeyListener(new VerifyKeyListener(){

				
				public void verifyKey(VerifyEvent vE)
				{
					// The text sent comes from mEntry, which the hex listener has filled with the
					// decoded characters; the hex text only goes into the binary history.
					if (vE.character == SWT.CR || vE.character == SWT.LF)
	        	{
						String tText = mEntry.getText();
						String tBinText = mHexText.getText();
						// add to History
						addToBinHistory(tBinText);
						addToHistory(tText);
						
						mHistoryItem = 0;
						// if PFAL is selected, add pfal
						if (mPFAL.getSelection() && ! tText.toLowerCase().startsWith("$pfal,"))
							tText = "$PFAL," + tText;

						// if CRC is selected, add crc
						if (mCRC.getSelection())
						  {
							if (tText.startsWith("$"))
							  tText += "*" + FGpsUtil.calc_check_sum(tText.substring(1));
							else
							  tText = "$" + tText + "*" + FGpsUtil.calc_check_sum(tText);
							}
						
						if(getConfigNode().property(SENDER_APPEND_CR).equals("1"))
							{ tText += (String)"\r"; }
						if(getConfigNode().property(SENDER_APPEND_LF).equals("1"))
						  { tText += (String)"\n"; }
						
						vE.doit = false;
						assignTimestamp();
							      
							for (IConsole tPane : mTextPanes)
								tPane.addText(tText, false);
							
							
							// ISO-8859-1 maps every character from 0 to 255 to a single byte, so
							// the bytes decoded from hex go out unchanged.
							try{
								((FConsoleControl)getControl()).getLinkFilter().insertDownstream(tText.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
								}
							catch (IOException tE)
							  { mLogger.error("failure while sending command: {}", tText);
	                mLogger.error("Exception occured: {}", tE); }
							
							mEntry.setText("");
							mHexText.setText("");
	        	}
					
					else if (vE.keyCode == SWT.ARROW_UP)
	        	{
						// Get previous in the history
						if (mBinHistoryItem < mBinHistoryCount)
						{
						// Same ring arithmetic as the text history, using the binary history's
						// begin, count and item.
						mBinHistoryItem ++;
							int t = (mBinHistoryBegin + mBinHistoryCount - mBinHistoryItem) % HISTORY_MAX;
							mHexText.setText(mBinHistory[t]);
							mHexText.setCaretOffset(mHexText.getCharCount());
						}
						vE.doit = false;
	        	}
					else if (vE.keyCode == SWT.ARROW_DOWN)
	        	{
						// Get next in the history
						if (mBinHistoryItem > 1)
						{
						mBinHistoryItem--;
							int t = (mBinHistoryBegin + mBinHistoryCount - mBinHistoryItem) % HISTORY_MAX;
							mHexText.setText(mBinHistory[t]);
							mHexText.setCaretOffset(mHexText.getCharCount());
						}
						else if (mBinHistoryItem == 1)
						{
							mBinHistoryItem = 0;
							mHexText.setText("");
						}
						vE.doit = false;
	        	}		
					else if (vE.keyCode == SWT.ARROW_RIGHT)
					{
						// At the end of the hex text there is nowhere to move, so nothing is
						// recomputed.
						if(mHexText.getCaretOffset()>=mHexText.getText().length()){
							return;
						}
						mEntry.setText("");				
						String tHex = FUtil.replace(mHexText.getText()," ","");
						if (tHex.length() % 2 == 0){
							if(isHex(tHex)){
								// fill buffer
								charsToByte(tHex);
								mEntry.append(toAscii(tHex));
								resetHexStyleRanges();
								resetEntryStyleRanges();
								StyleRange tStyle = new StyleRange();
								tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
								tStyle.underline = true;
								tStyle.fontStyle = SWT.BOLD;
								StyleRange tHexStyle = new StyleRange();
								tHexStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
								tHexStyle.fontStyle = SWT.BOLD;
								tHexStyle.underline = true;
								
								// The caret is the position before the move; caret/3 is the byte
								// under it, e.g. caret 3 gives entry index 1.
								mPos = (mHexText.getCaretOffset());

								if ((mPos < mHexText.getCharCount()) && (mPos > 0)){
									// set to underlined style
									tHexStyle.start = (mPos -1);
									tHexStyle.length = 2;
									mHexText.setStyleRange(tHexStyle);
								}
								if (mPos > 0){
									tStyle.start = mPos/3;
									tStyle.length = 1;
									mEntry.setStyleRange(tStyle);	
								}	 			
							}
							else{
								highlightNoHex();
							}
						}
					}
					
					else if (vE.keyCode == SWT.ARROW_LEFT)
					{
						
						// Re-decodes the hex field before highlighting, so the entry always
						// matches the current digits.
						mEntry.setText("");				
						String tHex = FUtil.replace(mHexText.getText()," ","");
						if (tHex.length() % 2 == 0){
							if(isHex(tHex)){
								// fill buffer
								charsToByte(tHex);
								mEntry.append(toAscii(tHex));
								resetHexStyleRanges();
								resetEntryStyleRanges();
								StyleRange tStyle = new StyleRange();
								tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
								tStyle.fontStyle = SWT.BOLD;
								tStyle.underline = true;
								StyleRange tHexStyle = new StyleRange();
								tHexStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
								tHexStyle.fontStyle = SWT.BOLD;
								tHexStyle.underline = true;
								
								// caret-2 is used for moving left; a result of zero or less clears
								// the entry highlight and returns.
								mPos = (mHexText.getCaretOffset()-2);
								if (mPos > 0){
									// set to underlined style
									tHexStyle.start = (mPos -1);
									tHexStyle.length = 2;
									mHexText.setStyleRange(tHexStyle);
								}
								if (mPos <= 0){
									return;
								}
								else{
									tStyle.start = mPos/3;
									tStyle.length = 1;
									mEntry.setStyleRange(tStyle);	
								}	 			
							}
							else{
								highlightNoHex();
							}
						}
					}
					
				}
				
			});

			// handles the icon buttons of the simple mode bar
			Listener tIconListener = new Listener(){
				// Shared handler for the simple-mode icon buttons, told apart by the event's
				// widget.
				public void handleEvent(Event arg0)
				  {
				  Widget tComp = arg0.widget;
				  if (tComp == mClear)
				    { cleareAllPanes(); }
				  if (tComp == mFilterButton)
				    {
				    // Toggling the filter re-parses the filter text and re-runs incoming filtering
				    // over the current incoming data, then stores the state.
				    setFilterEnabled(mFilterButton.getSelection());
				    mFilter = new String[0];
				    setFilter(mFilterText.getText());
				    setFilter();
				    getConfigNode().putProperty("simpleFilterEnabled", mFilterButton.getSelection() ? "1" : "0");
				    }
				  if (tComp == mPause)
				    {
				    // setBlock updates the button and the config node, and blockAllPanes applies
				    // the pause to every pane.
				    setBlock(mPause.getSelection());
				    blockAllPanes(mPause.getSelection());
				    if (mPause.getSelection())
				      { mPause.setImage(mPausePressed); }
				    else
				      { mPause.setImage(mPauseNormal); }
				    }
				  }
			};
			mPause.addListener(SWT.Selection, tIconListener);
			mFilterButton.addListener(SWT.Selection, tIconListener);
			mClear.addListener(SWT.Selection, tIconListener);

			SelectionListener tListener1 = new SelectionListener(){
				public void widgetSelected(SelectionEvent tEvent)
				  {
				  // Shared handler for the toolbar items, the Details toggle and the PFAL/CRC
				  // check boxes; each branch persists or applies its own state.
				  if (tEvent.widget == tAddItem)
				    { addPane(); }
				  else if (tEvent.widget == tClearAll)
				    { cleareAllPanes(); }
				  else if (tEvent.widget == mBlockAll)
					  { 
				    // Stop All sets the blocked state of each existing pane; addPane later copies
				    // the same state to new panes.
				    if (mBlockAll.getSelection())
					    {
					    for (FSimpleConsolePane tPane : mTextPanes)
					      { tPane.setBlock(true); }
					    }
				    else
				      {    
				    	for (FSimpleConsolePane tPane : mTextPanes)
	    			    { tPane.setBlock(false); }
				      }
					  
					  }
				  else if (tEvent.widget == tCloseAllItem)
				    {
				    try
				      {
				      ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
				        {
				        public void run()
				          {
				          // The selection event already runs on the display thread, where syncExec
				          // runs the runnable at once; panes are removed only after the user
				          // confirms.
				          boolean tClose = MessageDialog.openConfirm(getShell(), "Close all console ?", "Do you realy want to close all Console Panels ?");
				          if (tClose)
				            { removeAllPanes(); }
				          }
				        });
				      }
				    catch (Exception e)
				      { e.printStackTrace(); }
				    }
				  else if (tEvent.widget == mDetailsButton)
					  {
					  // The hex and details rows are shown or hidden together and the choice is
					  // stored as showDetails.
					  boolean tSel = mDetailsButton.getSelection();
				    setGridDataVisible(mDetails,tSel);
				    setGridDataVisible(mBinDetails,tSel);
				    
					  getConfigNode().putProperty("showDetails", tSel ? "1" : "0");
					  }
					
					else if (tEvent.widget == mPFAL)
					{
						boolean tSel = mPFAL.getSelection();
						getConfigNode().putProperty("appendPFAL", tSel ? "1" : "0");
					}
					
					else if (tEvent.widget == mCRC)
					{
						boolean tSel = mCRC.getSelection();
						getConfigNode().putProperty("appendCRC", tSel ? "1" : "0");
					}
					
				  }

				// Default selection is routed to the same branches as a normal selection.
				public void widgetDefaultSelected(SelectionEvent tEvent)
					{
					widgetSelected(tEvent);
					}
				
			};
			tClearAll.addSelectionListener(tListener1);
			mBlockAll.addSelectionListener(tListener1);
			tAddItem.addSelectionListener(tListener1);
			tCloseAllItem.addSelectionListener(tListener1);
			mDetailsButton.addSelectionListener(tListener1);
			mPFAL.addSelectionListener(tListener1);		
			mCRC.addSelectionListener(tListener1);
	
			// With no saved "panels" node one fresh pane is created; otherwise one pane per saved
			// child node, named by its number.
			FNode tNode = getConfigNode().getNode("panels");
			
			if (tNode == null)
		    { addPane(); }
			else
			  {
			  for (FNode tPanel : tNode.getAllNodes())
			      { addPane(tPanel); }
			  }
			
			if (getConfigNode().containsPropertyName("consoleFont"))
			  {
//			   TODO: set Font from Settings
			  }

			
			// The stored flags below are applied in order; the simple-mode block after them
			// overrides any of them when consoleMode is set.
			if (getConfigNode().containsPropertyName("filterVisible"))
			{
				boolean tVis = getConfigNode().property("filterVisible").equals("1");
				for (FSimpleConsolePane tPane : mTextPanes)
					tPane.setGridDataVisible(tPane.mFilterDetail,tVis);
			}
			if (getConfigNode().containsPropertyName("detailsVisible"))
			{
				boolean tVis = getConfigNode().property("detailsVisible").equals("1");
				setGridDataVisible(mHorizontal,tVis);
				setGridDataVisible(mDetails,tVis);
			}
			// The icon bar needs both exclusion from the layout and setVisible, because exclude
			// alone leaves the control drawn.
			if (getConfigNode().containsPropertyName("iconsVisible"))
			{
				boolean tVis = getConfigNode().property("iconsVisible").equals("1");
				for (FSimpleConsolePane tPane : mTextPanes)
				{
					tPane.setGridDataVisible(tPane.mIconBar,tVis);
					tPane.mIconBar.setVisible(tVis);
				}
			}
			
			// Hides or shows the toolbar row; both the row composite and the toolbar itself have
			// their visibility set.
			if (getConfigNode().containsPropertyName("toolbarVisible"))
			{
				boolean tVis = getConfigNode().property("toolbarVisible").equals("1");
				setGridDataVisible(mToolBarComp,tVis);
				mToolBarComp.setVisible(tVis);
				mToolBar.setVisible(tVis);
			}
			
			// now show according fields for simple mode
			if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("consoleMode"))
			{
				
				// Simple mode hides pane filters, icon bars, the toolbar, the entry row and both
				// detail rows, and shows the compact bar instead; its stored filter text, pause
				// state and filter state are then restored.
				mSimpleMode = FApp.AppDb.getSettings().node("plugins", "terminal").property("consoleMode").equals("1");
				/* if true, hide filters and io bar */
				for (FSimpleConsolePane tPane : mTextPanes)
					{
					tPane.setGridDataVisible(tPane.mFilterDetail,!mSimpleMode);
					tPane.setGridDataVisible(tPane.mIconBar,!mSimpleMode);
					tPane.mIconBar.setVisible(!mSimpleMode);
					}
				// hide toolbar
				setGridDataVisible(mToolBarComp,!mSimpleMode);
				mToolBarComp.setVisible(!mSimpleMode);
				mToolBar.setVisible(!mSimpleMode);
				// hide details
				setGridDataVisible(mHorizontal,!mSimpleMode);
				mHorizontal.setVisible(!mSimpleMode);
				setGridDataVisible(mDetails,!mSimpleMode);
				mDetails.setVisible(!mSimpleMode);
				mBinDetails.setVisible(!mSimpleMode);
				mDetails.setVisible(!mSimpleMode);
				// show small console
				setGridDataVisible(mSimple,mSimpleMode);
				// setFilterText triggers the extended-modify listener, which re-parses and stores
				// the filter text.
				setFilterText(getConfigNode().property("simplefilterText"));
				setBlock(getConfigNode().property("simpleblock").equals("1"));
				setFilterEnabled(getConfigNode().property("simpleFilterEnabled").equals("1"));
				mFilterButton.setSelection(getConfigNode().property("simpleFilterEnabled").equals("1"));
		
			}
			
			for (FSimpleConsolePane tPane : mTextPanes)
			{
				// Line and character limits from the plugin settings are applied to the panes
				// created above, if the keys exist.
				if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("maxChars"))
					tPane.MAX_CHARS = Integer.valueOf(FApp.AppDb.getSettings().node("plugins", "terminal").property("maxChars"));
				if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("maxLines"))
					tPane.MAX_LINES = Integer.valueOf(FApp.AppDb.getSettings().node("plugins", "terminal").property("maxLines"));
			}
				
			// Applied after the panes exist, so each pane and the entry get this font.
			setFont(FFonts.Courier_New_8);
			// Passes the stored otherText to every pane as its highlight string.
			setHighlightText();
	}
	

	/* loads the images of the simple mode icon buttons */
	private void loadImages()
	  {
	  // Images are loaded from the application's data directory; Image throws if a file cannot be
	  // read.
	  String tPath = FApp.App.getPath("data") + "images/";
	  Display tDisplay = ((FSwtApp)FApp.App).getDisplay();
	  mPauseHighlight = new Image(tDisplay,tPath + "Pause_highlight.bmp");
		mPauseNormal = new Image(tDisplay,tPath + "Pause_normal.bmp");
		mPausePressed = new Image(tDisplay,tPath + "Pause_pressed.bmp");
		mClearHighlight = new Image(tDisplay,tPath + "Clear_highlight.bmp");
		mClearNormal = new Image(tDisplay,tPath + "Clear.bmp");
		mFilterHighlight = new Image(tDisplay,tPath + "Filter_highlight.bmp");
		mFilterNormal = new Image(tDisplay,tPath + "Filter_normal.bmp");
		mFilterPressed = new Image(tDisplay,tPath + "Filter_pressed.bmp");
	  }
	
	/*sets filterfield enabled*/
	private void setFilterEnabled(boolean pEnabled)
	  {
	  // Keeps the button state, its image and the stored simpleFilterEnabled value consistent with
	  // one call.
	  mFilterButton.setSelection(pEnabled);
	  getConfigNode().putProperty("simpleFilterEnabled",pEnabled ? "1" : "0");
	  if (pEnabled)
	    { mFilterButton.setImage(mFilterPressed); }
	  else
	    {mFilterButton.setImage(mFilterNormal);  }
	  }
	
	public void setBlock(boolean pBlock)
	  {
	  // Updates only the pause button and the stored simpleblock value; the panes are blocked
	  // separately through blockAllPanes.
	  mPause.setSelection(pBlock);
	  getConfigNode().putProperty("simpleblock",pBlock ? "1" : "0");
	  // TODO: insert atachedPanes loop
	  if (pBlock)
	    { mPause.setImage(mPausePressed); }
	  else
	    { mPause.setImage(mPauseNormal);  }
	  }
	
	
	private void setFilterText(String pText)
	  { mFilterText.setText(pText); }
	

	/** when the mouse leaves an icon button
	 * this method sets its image back to normal, unless it is selected
	 * 
	 * */
	void resetImageIcon(MouseEvent pEvent)
		{
		// The leave handler restores the normal image only for buttons that are not selected, so a
		// pressed image stays while the mode is on.
		Widget tComp = pEvent.widget;
		
		if (tComp == mPause)
			{ if (!mPause.getSelection()) mPause.setImage(mPauseNormal); }
		if (tComp == mFilterButton)
			{ if (!mFilterButton.getSelection()) mFilterButton.setImage(mFilterNormal); }
		if (tComp == mClear)
			{ if (!mClear.getSelection()) mClear.setImage(mClearNormal); }
		}
	/** when the mouse hovers over an icon button
	 * this method sets its highlight image, unless it is selected
	 * 
	 * */
	void setHotImageIcon(MouseEvent pEvent)
		{
		Widget tComp = pEvent.widget;
		
		if (tComp == mPause)
			{ if (!mPause.getSelection()) mPause.setImage(mPauseHighlight); }
		if (tComp == mFilterButton)
			{ if (!mFilterButton.getSelection()) mFilterButton.setImage(mFilterHighlight); }
		if (tComp == mClear)
			{ if (!mClear.getSelection()) mClear.setImage(mClearHighlight); }
		}
	
	
	public void setFilter()
	  {
		// The editor list is gathered before syncExec, which blocks the caller until the runnable
		// has finished on the display thread. Each live pane then gets the incoming data either
		// unfiltered or, when its filter is active, once for the first matching term.
		final List<IEditor> tEditors = getEditors();
	  ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
	    {
	    public void run()
	      {
	    	try
	    	{
	      // The timestamp is refreshed before any pane adds text, so the sidebar shows the time of
	      // this batch.
	      assignTimestamp();
	      /* Incoming Filter set */
	  	  for (FSimpleConsolePane tPane : mTextPanes)
	    		{
	  		  // Disposed panes are skipped and the loop goes on with the next pane.
	  		  if (tPane.isDisposed())
	  		    { continue; }
		      else if (tPane.mFilterEnable.getEnabled() && tPane.mFilterEnable.getSelection() && tPane.getFilter().length > 0 )
		        { for (int i=0; i < tPane.getFilter().length; i++)
		    	    { if (tPane.getFilter()[i] != null)
		    		    {
		    		    // A term containing "pfal" adds the response of the first editor from
		    		    // getEditors, which is the last matching view in manager order, and calls
		    		    // nullifyResponce on it.
		    		    if (tPane.getFilter()[i].toLowerCase().contains("pfal"))
		    		  	    { if (!tEditors.isEmpty())
		      						  { IEditor tView = tEditors.get(0);
		      						    tPane.addText(tView.getResponse(), true);
		      						    tView.nullifyResponce(); }
		    		  	    }
			    		    // Type 2 is a case-insensitive regex that must match the whole trimmed
			    		    // data, with DOTALL letting "." cross line breaks; other types use a
			    		    // case-insensitive substring test, e.g. term "err" matches "ERROR 5".
			    		    if ((tPane.getFilterType() == 2) ? 
			    				  (Pattern.compile(tPane.getFilter()[i], Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(((FConsoleControl)getControl()).getIncommingData().trim()).matches())
			    				  : ((FConsoleControl)getControl()).getIncommingData().toLowerCase().contains(tPane.getFilter()[i].toLowerCase()))
		    				  { tPane.addText(((FConsoleControl)getControl()).getIncommingData(), true);
		    					// The break keeps the data from being added twice when several
		    					// terms match.
		    					break; }
		    		    }
		    	    }
		        }
		     else
		   	    { tPane.addText(((FConsoleControl)getControl()).getIncommingData(), true); }
	    	}
	    	}
	    	catch(Exception tEx)
	      	{
	    	tEx.printStackTrace();
	      	}
	      
	    }
	  });
	  }
	
	
	private void setSimpleModeFilter()
	  {
	  // Simple-mode counterpart of setFilter: shows the pressed filter image only when terms
	  // exist, then adds incoming data to each pane for the first term that matches.
	  assignTimestamp();
	  if (!mFilterButton.isDisposed())
	    {
		  if (mFilterButton.getSelection())
		    { if (getFilter().length > 0)
		    	mFilterButton.setImage(mFilterPressed); }
		  else
		    { mFilterButton.setImage(mFilterNormal); }
		  
	    for (FSimpleConsolePane tPane : mTextPanes)
        {
	      if (tPane.isDisposed())
	  	    { return; }
		  for (int i = 0; i < tPane.getOutFilter().length ; i++){
				if (tPane.getFilter()[i].toLowerCase().contains("pfal")){
					for (IEditor tView : getEditors())
					{
						if (tView.getCaption().contains("Editor"))
						{
								tPane.addText(tView.getResponse(), false);
								tView.nullifyResponce();
						}
					}
				}

			  // For type 2 both pattern and data are lower-cased before a whole-string regex
			  // match; otherwise a case-insensitive substring test is used.
			  if ((tPane.getFilterType() == 2) ? 
					  (Pattern.matches(tPane.getFilter()[i].toLowerCase(), ((FConsoleControl)getControl()).getIncommingData().toLowerCase()))
					  : ((FConsoleControl)getControl()).getIncommingData().toLowerCase().contains(tPane.getFilter()[i].toLowerCase()))
					  { tPane.addText(((FConsoleControl)getControl()).getIncommingData(), true);
					  break; }
		  }
      }
	  }
	}
	
	private List<IEditor> getEditors()
	  {
		// Collects the views whose caption contains "Editor", walking the manager's list
		// backwards, so index 0 is the last such view; each one must implement IEditor.
		List<IEditor> tEditors = new ArrayList<IEditor>(); 
		FViewManager tManager = FViewManager.getManager();
		ArrayList<FView> tViews = tManager.getViews();
			/* Update mit jedem selektiertem Editor */
			for (int x = tViews.size() - 1; x >= 0; x--)
			{
				FView tView = (FView) tViews.get(x);
				if (tView.getCaption().contains("Editor"))
				  {
					tEditors.add((IEditor) tView);
				  }
			}
		return tEditors;
	  }
	
	private void setTitle()
	  {
	  // The title changes only when a caption is configured; otherwise the superclass title stays.
	  if (FApp.AppDb.getSettings().node("plugins", "terminal").containsPropertyName("caption"))
      setText(FApp.AppDb.getSettings().node("plugins", "terminal").property("caption"));
	  }
	
	private void setHighlightText()
	  {
	  // Applies the stored otherText highlight to each pane; without that key nothing is changed.
	  for (IConsole tPane : mTextPanes)
			{

	    if (getConfigNode().containsPropertyName("otherText"))
			  tPane.setHighLight(getConfigNode().property("otherText"));
			}
	  }
	
	private void showFontDialog()
	  {
		// The dialog starts with the current font; cancelling returns null and leaves both the
		// font and the config node untouched.
		FontDialog fd = new FontDialog(getShell(), SWT.MODELESS);
		fd.setText("Select Font");
		fd.setFontList(getFontData());
		FontData newFont = fd.open();
		if (newFont == null) 
		  { return; }
		
		setFont(new Font(((FSwtApp)FApp.App).getDisplay(), newFont));
	  // The chosen font is stored in the view's config node under the same key names
	  // configureConsole looks up.
	  getConfigNode().putProperty("consolefontname",newFont.getName());
	  getConfigNode().putProperty("consolefontheigt",newFont.getHeight());
	  getConfigNode().putProperty("consolefontstyle",newFont.getStyle());
	  }
	
	
	/**
	 * Re-parses the filter text on every call, so the result always reflects the field's current
	 * text.
	 */
	public String[] getFilter(){
		setFilter(mFilterText.getText());
		return mFilter;
	}
	

	// splits the filter string, using '|' as delimiter
	public void setFilter(String pFilterText){ 
		
		// Blank or whitespace-only text gives an empty array, which the callers treat as no
		// filter.
		if (pFilterText.trim().equals(""))
		{
			mFilter = new String[0];
		}
		else
		{
		// split string into substrings for filter
		Vector<String> tVec = new Vector<String>();
		// StringTokenizer treats "||" as a set of delimiter characters, so a single "|" splits and
		// runs of "|" give no empty tokens: "ok | err||warn" becomes ok, err, warn after trimming.
		StringTokenizer tTokenizer = new StringTokenizer(pFilterText,"||");
		while (tTokenizer.hasMoreTokens())
		{
			String tToken = tTokenizer.nextToken().trim();
			tVec.add(tToken);
		}
		tVec.trimToSize();
		// toArray reuses mFilter when it has room and sets the slot after the last term to null,
		// so callers reset mFilter to an empty array first to get an array of exactly the term
		// count.
		mFilter = tVec.toArray(mFilter);
		}
	
	}

	
	/**
	 * Converts int to byte
	 * @param i int to be converted
	 * @return byte array, of size 1
	 */
	private static byte[] intByte(int i)
	{
        // Keeps only the low 8 bits: 0x1A5 becomes 0xA5, and values from 128 to 255 become
        // negative bytes.
        byte[] byteArray = new byte[1];
        byteArray[0] = (byte)(i & 0xff);
        return byteArray;
	}
	
	
	
	/**
	 * 
	 * @param pHexString
	 * @return null if the length is wrong, else the converted string
	 */
	
	public static String toAscii(String pHexString)
	{
		
		// Decodes pairs of hex digits into characters, one per pair, e.g. "4A7F" gives two
		// characters with codes 0x4A and 0x7F; an odd length returns null. Non-hex digits make
		// parseInt throw, so callers run isHex first.
		if (pHexString.length() % 2 != 0)
		{ return null ; }
		char[] tChars = new char[pHexString.length()];
		char[] tConvChars = new char[pHexString.length()/2];
		pHexString.getChars(0, pHexString.length(), tChars, 0);
		// mBuf is static, so each call replaces the byte buffer shared by all instances with this
		// string's bytes.
		mBuf = new byte[pHexString.length()/2];
		
		int tPos = 0;
		for (int i=0 ; i < pHexString.length(); i+=2)
		{
			String tHexToken = new String(tChars,i,2);
			tConvChars[i/2] = (char)Integer.parseInt(tHexToken,16);
			/* Fill the byte array, every two hex digits make one byte */
			byte[] tCopy = intByte(Integer.parseInt(tHexToken,16));
			System.arraycopy(tCopy, 0, mBuf, tPos , tCopy.length);
			tPos++;
		}
		
		
		return new String(tConvChars);
	}
	
	  /* converts chars to bytes
		 * @param tChars String of Chars
		 */
		private void charsToByte(String tChars)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			char[] chars = new char[tChars.length()];
			for (int i = 0;i<tChars.length();i++)
			{
				chars[i] = (char)i;
				
			}
			try
			{
				baos.write(new String(chars).getBytes(mEncoding));
		
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	  
	  /* converts a String to an upper case Hex String
	   * @param pAsciiString
	   * @return hex digits of all chars, in upper case
	   */
	  public String toHexString(String pAsciiString)
	  {
		  // TODO: compare versions with UTF (String.charAt(i)?, Character.getNumericValue(char)?)
		  // String to Char array
		  char[] tAscii = new char[pAsciiString.length()];
		  // Each character becomes Integer.toHexString of its code without zero padding, so code
		  // 0x07 gives "7" and codes above 0xFF give more than two digits; the result is
		  // upper-cased.
		  pAsciiString.getChars(0, pAsciiString.length(), tAscii , 0) ;
		  StringBuffer tHexBuff = new StringBuffer() ;
		  for (int i = 0; i < pAsciiString.length(); i++)
		  {
			  tHexBuff.append(Integer.toHexString(tAscii[i]));
		  }

		  return tHexBuff.toString().toUpperCase();
	  }
	  
		/* fills the hexText out of the ascii Entry if Details button checked 
		 * 
		 */ 

		
		void setHexText()
		{
			// Outside details mode nothing is written. In details mode the hex field is cleared
			// and refilled from the entry encoded with mEncoding, the bytes joined with a single
			// space; an encoding error is printed and leaves the field empty.
			if (mDetailsButton.getSelection()){
				mHexText.setText("");
				
				try
				{
					byte[] tCharBytes = mEntry.getText().getBytes(mEncoding);
					mHexText.append(FFeatureView.bytesToHex(tCharBytes, " "));
				}
				catch (Exception tee)
				{
					tee.printStackTrace();
				}
			}
		}
		
		/**
		 * Sets Viewer visible or not
		 * @param pControlGridData GridData on Instance to be set
		 * @param pVisible boolean true if to be visible, false if not
		 */
		public void setGridDataVisible(final Control pControlGridData,final boolean pVisible){		
			// The control's layout data must be a GridData, or the cast throws. exclude only
			// removes the control from the layout calculation; callers that must also hide the
			// control call setVisible themselves.
			GridData tData = (GridData) pControlGridData.getLayoutData();			
			tData.exclude = !pVisible;			
			// layout(false) re-lays out mComposite with its cached sizes, so hiding or showing a
			// row takes effect at once.
			mComposite.layout(false);
		}
			
		
		/* Check an Input String for Hex Values
		 * @param pStr
		 * @return true if pStr is a string of hex values
		 * 
		 */
		
		private boolean isHex(String pStr)
		{
			// Accepts 0-9, A-F and a-f; an empty string counts as hex because no character fails.
			for (int i =0; i<pStr.length();i++)
			{
				char tCh = pStr.charAt(i);
				if (!((tCh >= '0' && tCh <= '9')  || (tCh >= 'A' && tCh <= 'F'))){
					if (!((tCh >= 'a' && tCh <= 'f'))){
						return false;}}
			}
			
			return true;

		}

  /**
   * Add a line to the command history store
   * @param pText
   */
  private void addToHistory(String pText)
    {
    // Empty lines are not stored, and neither is a line equal to the newest entry, so pressing
    // Enter repeatedly on one command keeps a single copy.
    if (pText.equals("")) return;
		if (mHistoryCount > 0)
		{
		int tLast = (mHistoryBegin + mHistoryCount - 1) % HISTORY_MAX;
		if (mHistory[tLast].equals(pText)) return;
		}
		// When full, begin advances past the oldest entry. E.g. begin 0 and count 1000 give
		// tReduce 1, begin 1 and count 999; the new line then goes to slot (1+999)%1000 = 0, over
		// the oldest one, and count returns to 1000.
		if (mHistoryCount >= HISTORY_MAX)
		{
			// we need to remove at least the oldest item
			int tReduce = mHistoryCount - HISTORY_MAX + 1;
			// this new position of the current "begin" pointer will remove the
			// oldest lines
			mHistoryBegin = (mHistoryBegin + tReduce) % HISTORY_MAX;
			mHistoryCount -= tReduce;
		}
		// add new entry at current history "end"
		mHistory[(mHistoryBegin + mHistoryCount) % HISTORY_MAX] = pText;
		// The count is incremented after storing, so (begin + count - 1) % HISTORY_MAX always
		// points at the newest entry.
		mHistoryCount++;
    }
  
  /**
   * Add a line to the binary command history store
   * @param pString
   */
  private void addToBinHistory(String pString)
    {
    // Same ring-buffer rules as addToHistory, applied to the raw hex text.
    if (pString.equals("")) return;
		if (mBinHistoryCount > 0)
		{
		int tLast = (mBinHistoryBegin + mBinHistoryCount - 1) % HISTORY_MAX;
		if (mBinHistory[tLast].equals(pString)) return;
		}
		if (mBinHistoryCount >= HISTORY_MAX)
		{
			// we need to remove at least the oldest item
			int tReduce = mBinHistoryCount - HISTORY_MAX + 1;
			// this new position of the current "begin" pointer will remove the
			// oldest lines
			mBinHistoryBegin = (mBinHistoryBegin + tReduce) % HISTORY_MAX;
			mBinHistoryCount -= tReduce;
		}
		// add new entry at current history "end"
		mBinHistory[(mBinHistoryBegin + mBinHistoryCount) % HISTORY_MAX] = pString;
		mBinHistoryCount++;
    }
  
  /**
   * Pre-increment, so the first new pane gets 1 and numbers are never handed out twice by this
   * counter.
   */
  private int getPaneNumber()
    { return ++mPaneNumber; }
  
  private void usedPaneNumber(int pNumber)
    {
    // Restoring panes named "2" and "7" leaves the counter at 7, so the next Add creates pane 8
    // instead of reusing a saved number.
    if (mPaneNumber < pNumber)
      { mPaneNumber = pNumber; }
    }
  
  private void addPane()
    { addPane(null); }
  
  /**
   * Creates a pane inside the sash, with a config node under "panels" named by its number, either
   * new or restored from pPanel. It then applies the current highlight, font, Stop All state and
   * timestamp sidebar.
   */
  private void addPane(FNode pPanel)
    {
    String tNum;
    if (pPanel == null)
      { tNum = String.valueOf(getPaneNumber()); }
    else
      {
      tNum = pPanel.getName();
      // A saved pane's node name must parse as an integer, or parseInt throws and the pane is not
      // created.
      usedPaneNumber(Integer.parseInt(tNum));
      } 

    // we now get a node for saving the text pane settings
    FNode tConfigNode = getConfigNode().node("panels",String.valueOf(tNum));
      // The pane is built from a parameter object holding the sash as parent, the view, its
      // caption, its config node and the saved node, which is null for a new pane.
      FSimpleConsolePane tPane = new FSimpleConsolePane(
        new FSimpleConsolePaneParameter(mSash, SWT.BORDER, this, "Console " + tNum,tConfigNode,pPanel));
      // set highlight string if any
      if ((mHighlightText != null) && (mHighlightText.getText()).length() == 0)
        { tPane.setHighlightString(null); }
      else if ((mHighlightText != null) && (mHighlightText.getText()).length() != 0)
        { tPane.setHighLight(mHighlightText.getText()); }
      // Applies mFont, so the pane uses the font most recently given to setFont.
      tPane.setFont(mFont);
      mSash.layout();
      // The pane joins the list before blockAllPanes runs, so it receives the Stop All state like
      // the others.
      mTextPanes.add(tPane);
      if (mBlockAll.getSelection())
        { blockAllPanes(true); }
      else
        { blockAllPanes(false); }
      // "99:99:99" has the same eight-character shape as the HH:MM:SS text assignTimestamp
      // produces.
      if (mTimestampItem.getSelection())
        { tPane.addSideBar(SB_TIMESTAMP,"99:99:99"); }
    }
  
  
  
  private void resetHexStyleRanges()
    {
  	// clear highlighting
		StyleRange tNullStyle = new StyleRange();
		// A single plain black, non-underlined range over the whole text removes any earlier
		// highlight; on empty text the range is empty.
		tNullStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK); 
		tNullStyle.fontStyle = SWT.NORMAL;
		tNullStyle.start = 0;
		tNullStyle.length = mHexText.getText().length();
		tNullStyle.underline = false;
		mHexText.setStyleRange(tNullStyle);
    }
  
  private void resetEntryStyleRanges()
    {
  	// clear highlighting
		StyleRange tNullStyle = new StyleRange();
		tNullStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_BLACK); 
		tNullStyle.fontStyle = SWT.NORMAL;
		tNullStyle.start = 0;
		tNullStyle.length = mEntry.getText().length();
		tNullStyle.underline = false;
		mEntry.setStyleRange(tNullStyle);
    }
  
  /* highlights the char at the caret in the entry text and the
   * corresponding byte in the hex text
   */
  void setStrike(){
	  
	  // Rebuilds the hex field, clears old highlights, then marks the character at the caret and
	  // its hex pair. The marks appear only in details mode, and nothing is marked for an empty
	  // entry or a caret at offset 0.
	  setHexText();
		mEntry.update();
		mHexText.update();
		resetEntryStyleRanges();
		resetHexStyleRanges();
		// -----show mouse position in mHexText and mEntry-----
		StyleRange tStyle = new StyleRange();
		StyleRange tEntryStyle = new StyleRange();
		tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
		tStyle.fontStyle = SWT.BOLD;
		tStyle.underline = true;
		
		tEntryStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA);
		tEntryStyle.fontStyle = SWT.BOLD;
		tEntryStyle.underline = true;
		
		//TODO: Caret Offset unterscheiden zwischen letztem und allen anderen Bytes

		if(mEntry.getText().length() < 1){
			return;
		}
		else{
			if (mEntry.getCaretOffset() < 1)
				return;
			// At the end of the line the last character is marked: caret 3 in a three-character
			// entry marks index 2 and hex offset 6. Elsewhere the character after the caret is
			// marked: caret 1 marks index 1 and hex offset 3.
			if (mEntry.getCaretOffset() == mEntry.getCharCount())
			{
				tStyle.start = (mEntry.getCaretOffset()-1) * 3;
				tEntryStyle.start = mEntry.getCaretOffset()-1;
				tEntryStyle.length = 1;
				tStyle.length = 2;
				if(mDetailsButton.getSelection()){
					mEntry.setStyleRange(tEntryStyle);
					mHexText.setStyleRange(tStyle);
				}
			}
			else
			{
				tStyle.start = (mEntry.getCaretOffset())*3;
				tStyle.length = 2;
				tEntryStyle.start = mEntry.getCaretOffset();
				tEntryStyle.length = 1;
				if(mDetailsButton.getSelection()){
					mEntry.setStyleRange(tEntryStyle);
					mHexText.setStyleRange(tStyle);
				}
			}
		}
			
		
  }
		
	
	private void highlightNoHex()
	{
		// -----show red mouse position in the hextext-----
		StyleRange tStyle = new StyleRange();
		
		// Marks the bad digits red: with two or fewer characters the whole field, otherwise the
		// two characters before the caret, e.g. caret 8 marks offsets 6 and 7.
		if (mHexText.getCharCount() <= 2){
			mPos = 0;
			tStyle.start = mPos;
			tStyle.length = mHexText.getCharCount();
		}
		else{
			mPos = (mHexText.getCaretOffset()-2);
			tStyle.start = mPos;
			tStyle.length = 2;
			
		}
		tStyle.foreground = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_RED);
		tStyle.fontStyle = SWT.BOLD;
		mHexText.setStyleRange(tStyle);
		
		
	}
	 
 /**
 * Removes all content from Pane
 */
private void cleareAllPanes()
{
	// Clears the content of every pane; the panes themselves stay open.
	for (IConsole tPane : mTextPanes)
		{ tPane.clear(); }
}
private void blockAllPanes(boolean pBlock)
{
	// Sets the same blocked state on every pane in the list.
	for (IConsole tPane : mTextPanes)
		{ tPane.setBlock(pBlock); }
}


/**
 * Disposes every pane and empties the list; the maximized control is reset so the sash no longer
 * points at a disposed pane.
 */
public void removeAllPanes() {
	for (FSimpleConsolePane tPane : mTextPanes)
		{ tPane.dispose(); }
	
	mTextPanes.clear();
	mSash.setMaximizedControl(null);
	mSash.layout();
}


public void removePane(FSimpleConsolePane pPane)
  {
  // A maximized pane is released before disposal so that the sash does not keep a disposed control
  // maximized.
  if (mSash.getMaximizedControl() == pPane)
    { mSash.setMaximizedControl(null); }
  mTextPanes.remove(pPane);
  pPane.dispose();
  mSash.layout();
  }

/**
 * switches the private SashForm to maximize the requesting View
 * called from requesting View
 * @param pPane FPaneConsole requesting this
 */
void maximizePane(FSimpleConsolePane pPane)
	{
	// Only the requesting pane stays visible in the sash until setMaximizedControl(null) is called
	// by removePane or removeAllPanes.
	mSash.setMaximizedControl(pPane);
	}

@Override
public void setFont(Font pFont)
	{
	// Stores the font for panes added later and applies it to the entry and every existing pane;
	// mEntry must already exist.
	mFont = pFont;
	mEntry.setFont(pFont);
	for (IConsole tPane : mTextPanes)
		{ tPane.setFont(pFont); }
	}

/**
 * Used to preselect the current font in the font dialog; mFont must have been set.
 */
private FontData[] getFontData()
  { return mFont.getFontData(); }


private void assignTimestamp()
  {
  // %tT formats the calendar as 24-hour HH:MM:SS, e.g. 09:05:07.
  Calendar tCal = Calendar.getInstance();
  mTimestamp = String.format("%tT",tCal);
  }

/**
 * Clearing the view clears every pane's content.
 */
@Override
public void clear()
  { cleareAllPanes(); }

/**
 * Checked means continuous data flow; unchecked switches the control to delimiter-separated mode.
 */
private void toogleDataFlowMode() {
	((FConsoleControl)getControl()).setDataFlowMode(mDataFlowItem.getSelection() ? FConsoleControl.DataFlowMode.CONTINOUS : FConsoleControl.DataFlowMode.DELIMITER_SEPARATED);
}

/**
 * Stores both flags and sets the control's down separator from them: CR and LF give CRLF, only CR
 * gives "\r", only LF gives "\n", and neither gives an empty string.
 */
private void toogleSenderAppender()
  {
  boolean tSendCr = mSendCrItem.getSelection();
  boolean tSendLf = mSendLfItem.getSelection();
  
  getConfigNode().putProperty(SENDER_APPEND_CR, tSendCr ? "1" : "0");
  getConfigNode().putProperty(SENDER_APPEND_LF, tSendLf ? "1" : "0");
  
  ((FConsoleControl)getControl()).getDownSeparator().setSeparator(
    (tSendCr && tSendLf) ? IGlobals.CRLF_STRING : (tSendCr) ? "\r" : (tSendLf) ? "\n" : "");
  
  }

/**
 * Stores the flag, then rebuilds the timestamp sidebar of every live pane.
 */
private void toogleTimestampVisibility()
  {
  boolean tShow = mTimestampItem.getSelection();
  getConfigNode().putProperty(SETTINGS_SHOW_TIMESTAMP, tShow ? "1" : "0");
  
  for (FSimpleConsolePane tPane : mTextPanes)
    {
    if (!tPane.isDisposed())
      {
      // The sidebar is always removed first, so toggling repeatedly never stacks two timestamp
      // sidebars.
      tPane.removeSideBar(SB_TIMESTAMP);
      if (tShow)
        { tPane.addSideBar(SB_TIMESTAMP,"99:99:99"); }
      }
    }
}

public boolean isSimpleMode() {
	return this.mSimpleMode;
}

/**
 * Only the flag changes here; widget visibility is set by createContents from the stored
 * consoleMode setting.
 */
public void setSimpleMode(boolean pSimpleMode) {
	mSimpleMode = pSimpleMode;
}



}
