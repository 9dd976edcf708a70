/*
 * Builds a console pane for incoming and outgoing text: an icon bar on top, a vertically scrolling
 * read-only styled text area with optional side-bar columns, and a hideable filter row below. Text
 * enters through addText, which drops it while blocking is on and then hands it either to
 * addNormalText (colored by content, with a trailing line break held back in mSavedNewline) or to
 * addHexText (a hex dump of 16 bytes per line, drawn by hexLine). Both paths then append matching
 * lines to every side bar, trim the oldest lines to MAX_LINES and MAX_CHARS, and updateScroll
 * moves the view to the bottom on a later UI cycle. The UI setters write their state into
 * mConfigNode as "1"/"0" or type strings, and the constructor reads those properties back. Filter
 * and highlight strings are split on '|' into token arrays.
 */
package de.jallefen.plugins.console;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.console.settings.FConsoleColors;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.ui.swt.FMessageBox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;

public class FSimpleConsolePane extends Composite implements IConsole {

    FLogger			mLogger						= FLoggerFactory.getLogger(getClass());

	/**
	 * Capacity of the filter-text history ring buffer.
	 */
	private static final int HISTORY_MAX = 1000;

	/**
	 * Ring buffer of the filter texts entered. Entry k, counted from the oldest, sits at index
	 * (mHistoryBegin + k) % HISTORY_MAX for k from 0 to mHistoryCount - 1.
	 */
	private final String[] mHistory;

	/**
	 * Index of the oldest history entry; it moves forward only when the buffer is full.
	 */
	private int mHistoryBegin;

	/**
	 * Number of valid history entries, from 0 up to HISTORY_MAX.
	 */
	private int mHistoryCount;

	/**
	 * How many steps back from the newest entry the filter field currently shows: 0 means the user
	 * is not browsing, 1 the newest entry, mHistoryCount the oldest.
	 */
	private int mHistoryItem;

	/**
	 * Line limit of the console; the "maxLines" config property overrides it, and older lines are
	 * cut from the top once it is exceeded.
	 */
	public int MAX_LINES = 250;

	/**
	 * Character limit of the console, overridden by "maxChars"; trimming goes on until both limits
	 * hold.
	 */
	public int MAX_CHARS = 50000;

	/**
	 * Bytes shown on one hex-dump line.
	 */
	private static final int HEX_IN_LINE = 16;

	private final StyledText mConsole;

	/**
	 * Line break held back from the end of the last appended text and written before the next
	 * text, so the console never ends in an empty line; in hex mode it is "\n" after each emitted
	 * line. clear() and the redraw of a partial hex line reset it to null.
	 */
	private String mSavedNewline;

	private boolean mHex;

	/**
	 * Bytes of the hex line currently being filled; only the first mHexCount entries are valid.
	 */
	private final byte[] mHexBytes = new byte[HEX_IN_LINE];

	/**
	 * Direction of each buffered hex byte, kept parallel to mHexBytes: true for incoming, false
	 * for outgoing.
	 */
	private final boolean[] mHexInput = new boolean[HEX_IN_LINE];

	/**
	 * Fill level of mHexBytes, from 0 to HEX_IN_LINE; it is reset to 0 when a full line is emitted
	 * and keeps its value after a partial line, so later bytes extend that line.
	 */
	private int mHexCount;

	/**
	 * Side bars in the order they were added; each one must keep as many lines as the console so
	 * their rows line up.
	 */
	private final ArrayList<SideBar> mSideBars;

	/**
	 * Extra text column next to the console; mId is passed to the parent view to fetch the content
	 * written on each new line.
	 */
	private class SideBar {

		StyledText mText;

		int mId;
	}

	private boolean mFilterVisible = false;

	private boolean mPaneMaximized = false;

	public boolean mBinary = false;

	/**
	 * 2 selects the regular expression filter; any other value means the simple filter.
	 */
	public int mFilterType = 1;

	/**
	 * Holds this pane's persisted state; the dispose listener removes it from its parent node.
	 */
	private final FNode mConfigNode;

	private final FConsoleView mParent;

	private final Label mMaxLink;

	private final ScrolledComposite mScrolledPane;

	private final Composite mConsolePane;

	private final Label mFilterIcon;

	public Composite mFilterDetail;

	public Button mFilterEnable;

	public Button mOutFilterEnable;

	private String[] mFilter = new String[0];

	private String[] mOutFilter = new String[0];

	public String mHighligtString = null;

	/**
	 * Tokens parsed by setHighLight and returned by getHighLightString.
	 */
	private String[] mHighLightFilter = new String[0];

	public StyledText mFilterText;

	private final Button mBlock;

	public Button mFilterPfal;

	public boolean mPfalRes = false;

	private StyledText mLogName;

	/**
	 * Non-null only while logging is open; setLogOpened opens it in append mode.
	 */
	private java.io.FileWriter mLogWriter;

	private Button mLogBrowse;

	private Button mLogEnable;

	private final Label mPopupLink;

	public Label mBinaryLink;

	public Composite mIconBar;

	private ToolTip mTip;

	/**
	 * Charset that hex mode uses to turn text into bytes; read once from the application's
	 * appearance settings.
	 */
	private String mEncoding = (String) FApp.AppDb.getSettings().node("appearance", "encoding").getProperty("encoding");

	private Color mYellow = new Color(FSwtApp.SwtApp.getDisplay(), 0xFF, 0xFF, 0xC0);

    /**
     * Builds the widget tree top to bottom (icon bar, scrolled console, filter row), attaches
     * listeners, then restores each toggle from the config node through its setter.
     */
    public FSimpleConsolePane(final FSimpleConsolePaneParameter parameterObject) {

		super(parameterObject.mParent, parameterObject.mStyle);

		mParent = parameterObject.mConsole;
		mConfigNode = parameterObject.mConfigNode;

		// Removes this pane's config node from its parent when the widget is disposed.
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent event) {

				mConfigNode.getParent().removeNode(mConfigNode.getName());
			}

		});

		if (parameterObject.mSaved == null) {

			mConfigNode.putProperty("delete", "1");

			mConfigNode.removeProperty("delete");
		}

		// A single-column grid with zero margins, so the icon bar, the console area and the filter
		// row stack with no gaps.
		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;
		tLayout.marginTop = 0;
		tLayout.marginBottom = 0;

		setLayout(tLayout);

		mIconBar = new Composite(this, SWT.NONE);
		GridData tData = new GridData(SWT.FILL, SWT.CENTER, true, false);

		GridLayout tIconLayout = new GridLayout();
		tIconLayout.marginWidth = 0;
		tIconLayout.marginHeight = 0;
		tIconLayout.horizontalSpacing = 3;
		tIconLayout.verticalSpacing = 0;
		tIconLayout.numColumns = 7;
		mIconBar.setLayout(tIconLayout);
		mIconBar.setLayoutData(tData);

		String tPath = FApp.App.getPath("data");

		mFilterIcon = new Label(mIconBar, SWT.FLAT);
		tData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		mFilterIcon.setImage(new Image(getDisplay(), tPath + "images/filter_on.png"));
		mFilterIcon.setLayoutData(tData);

		mBinaryLink = new Label(mIconBar, SWT.FLAT);
		tData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		mBinaryLink.setImage(new Image(getDisplay(), tPath + "images/binary.gif"));
		mBinaryLink.setLayoutData(tData);
		mBinaryLink.setToolTipText("Change to binary");

		// Integer.parseInt throws NumberFormatException out of the constructor if the stored value
		// is not a number.
		if (mConfigNode.containsPropertyName("maxLines")) {
			MAX_LINES = Integer.parseInt(mConfigNode.property("maxLines"));
		}

		if (mConfigNode.containsPropertyName("maxChars")) {
			MAX_CHARS = Integer.parseInt(mConfigNode.property("maxChars"));
		}

		// No image is set here; setMaximized, called later in the constructor, supplies it.
		mMaxLink = new Label(mIconBar, SWT.FLAT);
		tData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		mMaxLink.setLayoutData(tData);

		Label tCloseLink = new Label(mIconBar, SWT.FLAT);
		tCloseLink.setImage(new Image(getDisplay(), tPath + "images/close1.gif"));
		tData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		tCloseLink.setLayoutData(tData);
		tCloseLink.setToolTipText("Close Console");

		// Only SWT.V_SCROLL is requested. The content composite lays the console and the side bars
		// out side by side in one grid row.
		mScrolledPane = new ScrolledComposite(this, SWT.V_SCROLL);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mScrolledPane.setLayoutData(tData);

		GridLayout tScrolledLayout = new GridLayout();
		tScrolledLayout.marginWidth = 0;
		tScrolledLayout.marginHeight = 0;
		tScrolledLayout.horizontalSpacing = 0;
		tScrolledLayout.verticalSpacing = 0;
		mScrolledPane.setLayout(tScrolledLayout);

		mConsolePane = new Composite(mScrolledPane, SWT.NONE);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mConsolePane.setLayoutData(tData);

		GridLayout tConsoleLayout = new GridLayout();
		tConsoleLayout.marginWidth = 0;
		tConsoleLayout.marginHeight = 0;
		tConsoleLayout.horizontalSpacing = 0;
		tConsoleLayout.verticalSpacing = 0;
		mConsolePane.setLayout(tConsoleLayout);
		mScrolledPane.setContent(mConsolePane);
		mScrolledPane.setExpandHorizontal(true);
		mScrolledPane.setExpandVertical(true);
		mScrolledPane.getVerticalBar().setIncrement(15);
		// On resize, the minimum size is recomputed for the new client width, so the content's
		// height follows the available width.
		mScrolledPane.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(final ControlEvent e) {

				Rectangle r = mScrolledPane.getClientArea();
				mScrolledPane.setMinSize(mConsolePane.computeSize(r.width, -1));
			}

		});

		mConsole = new StyledText(mConsolePane, SWT.MULTI | SWT.READ_ONLY | SWT.FULL_SELECTION);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mConsole.setLayoutData(tData);
		mConsole.showSelection();

		mConsole.setTextLimit(10);

		mScrolledPane.addListener(SWT.MouseVerticalWheel, new Listener() {

			@Override
			public void handleEvent(final Event event) {

				if (event.count > 0) {

					mConsole.scroll(10, 10, 3, 3, 3, 3, true);
				}
			}
		});

		mConsole.setKeyBinding(SWT.CTRL | 'z', 8);
		mConsole.setKeyBinding(SWT.CTRL | 'a', SWT.CTRL | 'A');
		mConsole.setKeyBinding(SWT.CTRL | 'c', SWT.CTRL | SWT.INSERT);
		mConsole.setKeyBinding(SWT.CTRL | 'v', SWT.SHIFT | SWT.INSERT);

		mSideBars = new ArrayList<SideBar>();

		// Filter row: block toggle, clear, incoming and outgoing filter toggles, the filter text
		// field and the filter-type popup link.
		mFilterDetail = new Composite(this, SWT.NONE);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mFilterDetail.setLayoutData(tData);

		GridLayout tFilterLayout = new GridLayout();
		tFilterLayout.marginWidth = 0;
		tFilterLayout.marginHeight = 0;
		tFilterLayout.horizontalSpacing = 5;
		tFilterLayout.verticalSpacing = 3;
		tFilterLayout.numColumns = 8;
		mFilterDetail.setLayout(tFilterLayout);

		mBlock = new Button(mFilterDetail, SWT.TOGGLE);
		mBlock.setImage(new Image(getDisplay(), tPath + "images/filter_play.png"));
		tData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		mBlock.setLayoutData(tData);
		mBlock.setToolTipText("Stop");

		Button tClearButton = new Button(mFilterDetail, SWT.PUSH);
		tClearButton.setImage(new Image(getShell().getDisplay(), tPath + "images/filter-button_clear.png"));
		tData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		tClearButton.setLayoutData(tData);
		tClearButton.setToolTipText("Clear Console");

		mFilterEnable = new Button(mFilterDetail, SWT.TOGGLE);
		mFilterEnable.setImage(new Image(getShell().getDisplay(), tPath + "images/filter-button_in_pas.png"));
		tData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		mFilterEnable.setLayoutData(tData);
		mFilterEnable.setToolTipText("Filter incoming");

		mOutFilterEnable = new Button(mFilterDetail, SWT.TOGGLE);
		mOutFilterEnable.setImage(new Image(getShell().getDisplay(), tPath + "images/filter-button_out_pas.png"));
		tData = new GridData(GridData.CENTER, GridData.CENTER, false, false);
		mOutFilterEnable.setLayoutData(tData);
		mOutFilterEnable.setToolTipText("Filter outgoing");

		mFilterText = new StyledText(mFilterDetail, SWT.SINGLE | SWT.BORDER);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mFilterText.setLayoutData(tData);
		// The field's normal background is kept so keyReleased can restore it after showToolTip
		// has turned it dark red.
		final Color tFilterColor = mFilterText.getBackground();

		// '<' and '>' are rejected with a warning balloon. Any other key sets both filter toggles
		// from whether the field is non-empty and stores the text in the config node.
		mFilterText.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(final KeyEvent event) {

				if ((event.character == '<') || (event.character == '>')) {

					event.doit = false;

					showToolTip(mFilterText, true);

					return;

				} else {

					setFilterEnabled(!mFilterText.getText().isEmpty());

					setOutFilterEnabled(!mFilterText.getText().isEmpty());

					mConfigNode.putProperty("filterText", mFilterText.getText());

				}

			}

			@Override
			public void keyReleased(final KeyEvent event) {

				mFilterText.setBackground(tFilterColor);
			}

		});

		mPopupLink = new Label(mFilterDetail, SWT.FLAT);
		mPopupLink.setImage(new Image(getDisplay(), tPath + "images/listbox_obj.gif"));
		tData = new GridData(GridData.END, GridData.CENTER, false, false);
		mPopupLink.setLayoutData(tData);
		mPopupLink.setToolTipText("Select filter type\r\nDefault selection: Simple filter");

		// Initial scroll range before any text has been added.
		mScrolledPane.setMinSize(mConsolePane.computeSize(-1, -1));

		mHistory = new String[HISTORY_MAX];
		mHistoryItem = 0;
		mHistoryCount = 0;
		mHistoryBegin = 0;

		// Enter records the filter text in history when incoming filtering is on. Up and Down
		// browse the history, and doit = false keeps the arrows from moving the caret.
		mFilterText.addVerifyKeyListener(new VerifyKeyListener() {

			@Override
			public void verifyKey(final VerifyEvent e) {

				int t;

				if ((e.character == '\r') || (e.character == '\n')) {

					if (mFilterEnable.getSelection()) {

						String tText = mFilterText.getText();

						addToHistory(tText);

						mHistoryItem = 0;
					}

				} else if (e.keyCode == SWT.ARROW_UP) {

					// Example: with begin 0 and count 3, the first Up sets item 1 and shows index
					// (0+3-1)%1000 = 2, the newest entry; the third Up shows index 0; further
					// presses stop at the oldest.
					if (mHistoryItem < mHistoryCount) {

						mHistoryItem++;
						t = (mHistoryBegin + mHistoryCount - mHistoryItem) % HISTORY_MAX;
						mFilterText.setText(mHistory[t]);
						mFilterText.setCaretOffset(mFilterText.getCharCount());
					}

					e.doit = false;

				} else if (e.keyCode == SWT.ARROW_DOWN) {

					// Down walks toward the newest entry; from item 1 it leaves browsing and
					// empties the field.
					if (mHistoryItem > 1) {

						mHistoryItem--;
						t = (mHistoryBegin + mHistoryCount - mHistoryItem) % HISTORY_MAX;
						mFilterText.setText(mHistory[t]);
						mFilterText.setCaretOffset(mFilterText.getCharCount());

					} else if (mHistoryItem == 1) {

						mHistoryItem = 0;
						mFilterText.setText("");
					}

					e.doit = false;

				} else if (e.character == '<' || e.character == '>') {

					e.doit = false;

					showToolTip(mFilterText, true);

					return;
				}

			}

		});

		// One listener serves several buttons and dispatches on the source widget; a default
		// selection is handled like a plain selection.
		SelectionListener tSelListener = new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent tEvent) {

				if (tEvent.widget == mFilterEnable) {

					setFilterEnabled(mFilterEnable.getSelection());

				} else if (tEvent.widget == mOutFilterEnable) {

					setOutFilterEnabled(mOutFilterEnable.getSelection());

				} else if (tEvent.widget == tCloseLink) {

					mParent.removePane(FSimpleConsolePane.this);

				} else if (tEvent.widget == tClearButton) {

					clear();

				} else if (tEvent.widget == mBlock) {

					setBlock(mBlock.getSelection());

				} else if (tEvent.widget == mFilterPfal) {

					setBlock(mFilterPfal.getSelection());

				} else if (tEvent.widget == mLogEnable) {

					setLogOpened(mLogEnable.getSelection());

				} else if (tEvent.widget == mLogBrowse) {

					// The dialog starts at the current log name; a cancelled dialog returns null
					// and leaves the name as it is.
					FileDialog tDialog = new FileDialog(mParent.getShell(), SWT.SAVE);
					tDialog.setText("Browse");
					tDialog.setFilterPath(mLogName.getText());

					String[] tFilterNames = {"Log Files", "Text Files", "All Files"};
					tDialog.setFilterNames(tFilterNames);

					String[] tFilterExt = {"*.log", "*.txt", "*.*"};
					tDialog.setFilterExtensions(tFilterExt);

					String tSelected = tDialog.open();

					if (tSelected != null) {
						mLogName.setText(tSelected);
					}

				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent tEvent) {

				widgetSelected(tEvent);
			}
		};

		mFilterEnable.addSelectionListener(tSelListener);
		mOutFilterEnable.addSelectionListener(tSelListener);
		mBlock.addSelectionListener(tSelListener);
		tClearButton.addSelectionListener(tSelListener);

		// Labels fire no selection events, so the icon labels react on mouseDown instead.
		MouseListener tMListener = new MouseListener() {

			@Override
			public void mouseDoubleClick(final MouseEvent event) {

			}

			@Override
			public void mouseDown(final MouseEvent event) {

				if (event.widget == mPopupLink) {

					showPopup();
				}

				if (event.widget == mFilterIcon) {

					setFilterVisible(!mFilterVisible);
				}

				if (event.widget == tCloseLink) {

					mParent.removePane(FSimpleConsolePane.this);
				}

				if (event.widget == mMaxLink) {

					setMaximized(!mPaneMaximized);
				}

				if (event.widget == mBinaryLink) {

					setHex(!mHex);
				}
			}

			@Override
			public void mouseUp(final MouseEvent event) {

			}
		};

		mPopupLink.addMouseListener(tMListener);
		mFilterIcon.addMouseListener(tMListener);
		tCloseLink.addMouseListener(tMListener);
		mMaxLink.addMouseListener(tMListener);
		mBinaryLink.addMouseListener(tMListener);

		mConsole.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(final KeyEvent tEvent) {

			}

			@Override
			public void keyReleased(final KeyEvent event) {

			}

		});

		// Each setter applies its state and, except setFilterText, writes the value back to the
		// config node. setHex also clears the console.
		setMaximized(mConfigNode.property("max").equals("1"));

		setHex(mConfigNode.property("hex").equals("1"));

		setFilterVisible(mConfigNode.property("showFilter").equals("1"));

		setFilterEnabled(mConfigNode.property("enableFilter").equals("1"));

		setOutFilterEnabled(mConfigNode.property("enableOutFilter").equals("1"));

		setBlock(mConfigNode.property("block").equals("1"));

		setFilterText(mConfigNode.property("filterText"));

		// filter type 2: regular expression, otherwise simple filter
		String tC = mConfigNode.property("filterType");
		if (tC.equals("regexp")) {

			setFilterType(2);

		} else {

			setFilterType(1);

		}

		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();
	}

    /**
     * Shows a warning balloon about '<' and '>', tints the filter field dark red until the next
     * key release, and places the balloon below the console area by adding the scrolled pane's
     * height plus 50 pixels to the field position converted through the shell, and 50 pixels to
     * the right.
     */
    private void showToolTip(final Composite pParentConfigComp, final boolean pVisible) {

		mTip = new ToolTip(pParentConfigComp.getShell(), SWT.BALLOON | SWT.ICON_WARNING);

		mTip.setText("Characters \"<\" and \">\" are not allowed to be used as filters !");

		mFilterText.setBackground(FColors.DARK_RED);

		Point tToolTipLocation = mFilterText.getLocation();

		Point tCommonToolTipLocation = pParentConfigComp.getShell().toDisplay(tToolTipLocation);

		tToolTipLocation.y = tCommonToolTipLocation.y + mScrolledPane.getBounds().height + 50;

		tToolTipLocation.x = tCommonToolTipLocation.x + 50;

		mTip.setLocation(tToolTipLocation);

		mTip.setAutoHide(true);

		mTip.setVisible(pVisible);
	}

	/**
	 * Appends to the ring buffer. Empty text and an exact repeat of the newest entry are ignored.
	 */
	private void addToHistory(final String pText) {

		int t;

		if (pText.equals("")) {
			return;
		}

		if ((mHistoryCount > 0) && mHistory[(mHistoryBegin + mHistoryCount - 1) % HISTORY_MAX].equals(pText)) {

			return;
		}

		// When full, the oldest entry is dropped by moving the start forward. Example: count 1000
		// and begin 5 give tReduce 1, begin 6 and count 999, and the new text then goes into slot
		// (6+999)%1000 = 5, the freed slot.
		if (mHistoryCount >= HISTORY_MAX) {

			int tReduce = mHistoryCount - HISTORY_MAX + 1;
			mHistoryBegin = (mHistoryBegin + tReduce) % HISTORY_MAX;
			mHistoryCount -= tReduce;
		}

		t = (mHistoryBegin + mHistoryCount) % HISTORY_MAX;
		mHistory[t] = pText;
		mHistoryCount++;
	}

	/**
	 * Shows a radio menu with the current filter type checked, runs a nested event loop until the
	 * menu closes, then disposes it. Events from tSimple set type 1; events from any other item
	 * set type 2.
	 */
	private void showPopup() {

		Menu tMenu = new Menu(getShell(), SWT.RADIO);

		MenuItem tSimple = new MenuItem(tMenu, SWT.RADIO);
		MenuItem tReg = new MenuItem(tMenu, SWT.RADIO);

		tSimple.setText("Simple filter");
		tReg.setText("Regular expression filter");

		switch (mFilterType) {

		case 2:
			tReg.setSelection(true);
			break;

		default:
			tSimple.setSelection(true);
			break;
		}

		SelectionListener tListener = new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent pEvent) {

				if (pEvent.widget == tSimple) {

					setFilterType(1);

				} else {

					setFilterType(2);
				}
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {

				tSimple.setSelection(true);
			}
		};

		tSimple.addSelectionListener(tListener);
		tReg.addSelectionListener(tListener);

		tMenu.setVisible(true);

		while (!tMenu.isDisposed() && tMenu.isVisible()) {

			if (!getDisplay().readAndDispatch()) {
				getDisplay().sleep();
			}
		}
		tMenu.dispose();
	}

	@Override
    public void addHorizontalScroll() {

		// getHorizontalBar() returns null for a composite created without SWT.H_SCROLL, as the
		// scrolled pane here is.
		if (mScrolledPane.getHorizontalBar() != null) {
			mScrolledPane.getHorizontalBar().setVisible(true);
		}
		mScrolledPane.setExpandHorizontal(true);
	}

	/**
	 * Empties the console and every side bar and drops the held line break, so the next text
	 * starts the first line; it does not touch the hex byte buffer.
	 */
	@Override
    public void clear() {

		mConsole.replaceTextRange(0, mConsole.getCharCount(), "");
		mSavedNewline = null;

		for (SideBar tSideBar : mSideBars) {
			StyledText tText = tSideBar.mText;
			tText.replaceTextRange(0, tText.getCharCount(), "");
		}

		updateScroll();
	}

    /**
     * The side bar starts with one line per console line: an empty StyledText has one line, so
     * lineCount - 1 newlines give it the same count.
     */
    void addSideBar(final int pId, final String pMaxLenContent) {

		SideBar tSideBar = new SideBar();

		mSideBars.add(tSideBar);

		StyledText tText = new StyledText(mConsolePane, SWT.NONE);

		tSideBar.mText = tText;
		tSideBar.mId = pId;

		tText.setFont(mConsole.getFont());

		GridData tData = new GridData(SWT.FILL, SWT.FILL, false, true);
		tData.widthHint = 70;
		tText.setLayoutData(tData);
		tText.getCaret().setVisible(false);

		/*
		 * One empty line per current console line
		 */

		StringBuilder tBuf = new StringBuilder();

		for (int i = mConsole.getLineCount(); i > 1; i--) {
			tBuf.append("\n");
		}

		tText.append(tBuf.toString());

		// The new text is the last child; moving it above the previous last child keeps the
		// console last. Example: [console, new] becomes [new, console], and [bar1, console, new]
		// becomes [bar1, new, console].
		Control[] tChildren = mConsolePane.getChildren();
		tText.moveAbove(tChildren[tChildren.length - 2]);

		// One more grid column keeps every child in a single row.
		GridLayout tGrid = (GridLayout) mConsolePane.getLayout();
		tGrid.numColumns++;

		mConsolePane.layout();
	}

	/**
	 * Searches from the end, so with duplicate ids the most recently added bar is removed; an
	 * unknown id changes nothing.
	 */
	@Override
    public void removeSideBar(final int pId) {

		for (int i = mSideBars.size() - 1; i >= 0; i--) {
			SideBar tSideBar = mSideBars.get(i);
			if (tSideBar.mId == pId) {

				tSideBar.mText.dispose();

				GridLayout tGrid = (GridLayout) mConsolePane.getLayout();
				tGrid.numColumns--;

				mConsolePane.layout();

				mSideBars.remove(i);
				break;
			}
		}
	}

	/**
	 * Leaving the maximized state first asks the parent to restore the layout by passing null,
	 * then the maximize link icon and tooltip are swapped.
	 */
	private void setMaximized(final boolean pMaximized) {

		mConfigNode.putProperty("max", pMaximized ? "1" : "0");

		if (mPaneMaximized && (!pMaximized)) {
			mParent.maximizePane(null);
		}

		mPaneMaximized = pMaximized;

		if (pMaximized) {

			mParent.maximizePane(FSimpleConsolePane.this);

			mMaxLink.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/restore.gif"));
			mMaxLink.setToolTipText("Restore size");

		} else {

			mMaxLink.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/maximize.gif"));
			mMaxLink.setToolTipText("Maximize console");
		}
	}

	/**
	 * The filter row is only excluded from or included in the grid layout through
	 * setGridDataVisible.
	 */
	private void setFilterVisible(final boolean pVisible) {

		setGridDataVisible(mFilterDetail, pVisible);

		mFilterVisible = pVisible;

		mConfigNode.putProperty("showFilter", pVisible ? "1" : "0");

		if (pVisible) {
			mFilterIcon.setToolTipText("Hide Filter");
		} else {
			mFilterIcon.setToolTipText("Show Filter");
		}
	}

	/**
	 * Each call creates a new Image, so the previous button image is disposed after it has been
	 * replaced.
	 */
	private void setFilterEnabled(final boolean pEnabled) {

		mFilterEnable.setSelection(pEnabled);
		mConfigNode.putProperty("enableFilter", pEnabled ? "1" : "0");
		Image tOldImage = mFilterEnable.getImage();

		if (pEnabled) {
			mFilterEnable.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_in_act.png"));
		} else {
			mFilterEnable.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_in_pas.png"));
		}
		if (tOldImage != null) {
			tOldImage.dispose();
		}

	}

	private void setOutFilterEnabled(final boolean pEnabled) {

		mOutFilterEnable.setSelection(pEnabled);
		mConfigNode.putProperty("enableOutFilter", pEnabled ? "1" : "0");
		Image tOldImage = mOutFilterEnable.getImage();

		if (pEnabled) {
			mOutFilterEnable.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_out_act.png"));
		} else {
			mOutFilterEnable.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_out_pas.png"));
		}
		if (tOldImage != null) {
			tOldImage.dispose();
		}

	}

	private void setFilterText(final String pText) {

		mFilterText.setText(pText);
	}

	/**
	 * While blocked, addText drops all text. The icon shows "play" while blocked and "stop" while
	 * text flows.
	 */
	@Override
    public void setBlock(final boolean pBlock) {

		mBlock.setSelection(pBlock);
		mConfigNode.putProperty("block", pBlock ? "1" : "0");

		if (pBlock) {
			mBlock.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_play.png"));
		} else {
			mBlock.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_stop.png"));
		}
	}

	@Override
    public void setPfalBlock(final boolean pBlock) {

		mFilterPfal.setSelection(pBlock);
		mConfigNode.putProperty("pfalblock", pBlock ? "1" : "0");

		if (pBlock) {
			mFilterPfal.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/lock_gray.gif"));
		} else {
			mFilterPfal.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/lock.gif"));
		}
	}

	/**
	 * Switching between text and hex mode empties the partial hex line and clears the console.
	 * Filter controls are disabled in hex mode.
	 */
	private void setHex(final boolean pHex) {

		mHex = pHex;
		mHexCount = 0;

		mConfigNode.putProperty("hex", pHex ? "1" : "0");

		mFilterEnable.setEnabled(!pHex);

		mOutFilterEnable.setEnabled(!pHex);

		mFilterText.setEnabled(!pHex);

		clear();

		if (mHex) {
			mBinaryLink.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/textpane_obj.jpg"));
			mBinaryLink.setToolTipText("Change to NMEA");
		} else {
			mBinaryLink.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/binary1.gif"));
			mBinaryLink.setToolTipText("Change to binary");
		}

	}

	/**
	 * Any open writer is closed first. When opening, an existing file is appended to only if the
	 * user confirms; otherwise no writer is created.
	 */
	private void setLogOpened(final boolean pOpened) {

		if (mLogWriter != null) {

			try {
				mLogWriter.close();
			} catch (IOException e) {
                mLogger.error("Exception occured: {}",e);
			}
			mLogWriter = null;
		}

		if (pOpened) {

			try {

				String tName = mLogName.getText();
				File tFile = new File(tName);

				if (tFile.exists()) {

					FMessageBox tBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), mParent.getShell(),
							SWT.YES | SWT.NO | SWT.ICON_WARNING);
					tBox.setText("Overwrite");
					String tMessage = "The file \"" + tName + "\" exists.\nDo you want to append to the exisiting file?";
					tBox.setMessage(tMessage);

					if (tBox.open() != SWT.YES) {
						tFile = null;
					}
				}

				if (tFile != null) {

					mLogWriter = new java.io.FileWriter(tFile, true);
				}

			} catch (IOException e) {
				mLogger.error("Exception occured: {}",e);
			}

		}

		// The toggle, the name field and the browse button follow the writer's actual state, so a
		// refused or failed open leaves the toggle off and the name editable.
		boolean tOpened;

		if (mLogWriter != null) {

			tOpened = true;

		} else {

			tOpened = false;
		}

		if (mLogEnable.getSelection() != tOpened) {

			mLogEnable.setSelection(tOpened);
		}

		mLogName.setEditable(!tOpened);

		mLogBrowse.setEnabled(!tOpened);
	}

	/**
	 * Empty strings and text arriving while blocked are dropped before any mode-specific handling
	 * or scrolling.
	 */
	@Override
    public void addText(final String pString, final boolean pInput) {

		if (pString.length() == 0) {
			return;
		}

		if (mBlock.getSelection()) {
			return;
		}

		if (!mHex) {
			addNormalText(pString, pInput);
		} else {
			addHexText(pString, pInput);
		}

		if (!mBlock.getSelection()) {
			updateScroll();
		}
	}

	@Override
    public void setOutFilter(final String pFilterText) {

		// Splits on the '|' character, since StringTokenizer treats its second argument as a set
		// of single delimiter characters and skips empty tokens; tokens are trimmed. Example: "a
		// || b" and "a|b" both give ["a", "b"]. Blank input gives an empty array.
		if (pFilterText.trim().equals("")) {

			mOutFilter = new String[0];

		} else {

			Vector<String> tVec = new Vector<String>();
			StringTokenizer tTokenizer = new StringTokenizer(pFilterText, "||");

			while (tTokenizer.hasMoreTokens()) {
				tVec.add(tTokenizer.nextToken().trim());
			}

			// current vector is too big; create a new array from it
			tVec.trimToSize();

			mOutFilter = tVec.toArray(new String[0]);
		}

	}

	@Override
    public String[] getOutFilter() {

		// The field text is parsed again on every call, so the result follows the field even if
		// setOutFilter was never called.
		setOutFilter(mFilterText.getText());

		return mOutFilter;

	}

	@Override
    public void setFilter(final String pFilterText) {

		// Same '|' tokenizing as setOutFilter; blank input clears the incoming filter.
		if (pFilterText.trim().equals("")) {

			mFilter = new String[0];

		} else {

			Vector<String> tVec = new Vector<String>();
			StringTokenizer tTokenizer = new StringTokenizer(pFilterText, "||");

			while (tTokenizer.hasMoreTokens()) {
				tVec.add(tTokenizer.nextToken().trim());
			}

			// current vector is too big; create a new array from it
			tVec.trimToSize();

			mFilter = tVec.toArray(new String[0]);
		}
	}

	@Override
    public void setHighLight(final String pHighlightText) {

		// Same '|' tokenizing; blank input gives an empty highlight list.
		if (pHighlightText.trim().equals("")) {

			mHighLightFilter = new String[0];

		} else {

			Vector<String> tVec = new Vector<String>();
			StringTokenizer tTokenizer = new StringTokenizer(pHighlightText, "||");

			while (tTokenizer.hasMoreTokens()) {
				tVec.add(tTokenizer.nextToken().trim());
			}

			// current vector is too big; create a new array from it
			tVec.trimToSize();

			mHighLightFilter = tVec.toArray(new String[0]);
		}

	}

	@Override
    public String[] getFilter() {

		// Parses the current field text, the same text the outgoing filter uses.
		setFilter(mFilterText.getText());

		return mFilter;
	}

	@Override
    public String[] getHighLightString() {

		// Returns the tokens from setHighLight, not the string stored by setHighlightString.
		return mHighLightFilter;

	}

	@Override
    public void setFilterType(final int pFilterType) {

		// 2 is stored as "regexp"; any other value is stored as "simple" and shown as the simple
		// filter in the tooltip.
		mFilterType = pFilterType;

		switch (pFilterType) {

		case 2:
			mConfigNode.putProperty("filterType", "regexp");
			mPopupLink.setToolTipText("Select filter type\nCurrent selection: Regular expression filter");
			break;

		default:
			mConfigNode.putProperty("filterType", "simple");
			mPopupLink.setToolTipText("Select filter type\nCurrent selection: Simple filter");
			break;
		}
	}

	@Override
    public int getFilterType() {

		return mFilterType;
	}

	/**
	 * Colors the range that starts at pChars (the console length before the append) and spans the
	 * appended text. Outgoing text is bold in OUTGOING_PFAL. Incoming text is checked in lower
	 * case against the markers in order, and the first match wins. Example: "$GPEVENT,1" matches
	 * "$gpevent" and gets EVENT; text with no marker gets OTHERS.
	 */
	private void setColorsFor(final String pString, final boolean pInput, final int pChars) {

		/*
		 * pInput false: outgoing text, true: incoming text
		 */

		if (!pInput) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.BOLD;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.OUTGOING_PFAL;
			mConsole.setStyleRange(tR);

		} else if (pString.toLowerCase().contains("$dbg")) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.DEBUG;
			mConsole.setStyleRange(tR);

		} else if (pString.toLowerCase().contains("$gpaction")) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.ACTION;
			mConsole.setStyleRange(tR);

		} else if (pString.toLowerCase().contains("$gpevent")) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			tR.foreground = FConsoleColors.EVENT;
			mConsole.setStyleRange(tR);

		} else if (pString.toLowerCase().contains("$gperror")) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.ERROR;
			mConsole.setStyleRange(tR);

		} else if (pString.toLowerCase().contains("$gpstate")) {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.STATE;
			mConsole.setStyleRange(tR);

		} else {

			StyleRange tR = new StyleRange();
			tR.start = pChars;
			tR.length = pString.length();
			tR.fontStyle = SWT.NORMAL;
			if (tR.foreground != null) {
				tR.foreground.dispose();
			}
			tR.foreground = FConsoleColors.OTHERS;
			mConsole.setStyleRange(tR);
		}
	}

	@Override
    public void setHighlightString(final String pString) {

		mHighligtString = pString;

	}

	@Override
    public void addNormalText(final String pString, final boolean pInput) {

		// Appending is skipped only when both limits are zero or negative.
		if ((MAX_LINES >= 1) || (MAX_CHARS >= 1)) {

			int tChars = mConsole.getCharCount();

			String tString = pString;

			// The line break held back last time is written first. Example: "abc\r\n" appends
			// "abc" and holds "\r\n"; a following "def" appends "\r\ndef".
			if (mSavedNewline != null) {
				tString = mSavedNewline + tString;
				mSavedNewline = null;
			}

			int tL = tString.length();

			if (tL >= 1) {

				tString = extr(tString, tL);
			}

			mConsole.append(tString);

			// Coloring uses the console length from before the append, so only the new text is
			// styled.
			setColorsFor(tString, pInput, tChars);

			tChars = mConsole.getCharCount();
			int tLines = mConsole.getLineCount();

			// The number of lines to add is computed from the first side bar and used for all of
			// them, assuming every bar already has the same count; if it is 0, no bar is touched.
			int tToAdd = -1;

			for (SideBar tSideBar : mSideBars) {

				int tId = tSideBar.mId;
				StyledText tText = tSideBar.mText;

				if (tToAdd < 0) {
					// An empty bar counts as 0 lines, so its first entry is written without a
					// leading newline. Each later entry starts a new line holding a space and the
					// content from the parent view.
					int tPrevLines = tText.getCharCount() == 0 ? 0 : tText.getLineCount();
					tToAdd = tLines - tPrevLines;
					if (tToAdd == 0) {
						break;
					}
				}

				String tContent = mParent.getSideBarContent(tId);

				boolean tSkipNewline = tText.getCharCount() == 0;

				for (int i = 0; i < tToAdd; i++) {
					if (!tSkipNewline) {
						tText.append("\n " + tContent);
					} else {
						tText.append(" " + tContent);
						tSkipNewline = false;
					}
				}
			}

			int t;
			int tRemoved = 0;

			try {

				// Deletes the first line repeatedly until both limits hold. Example: with
				// MAX_LINES 250 and 252 lines after an append, two lines go and tRemoved is 2.
				while ((tLines > MAX_LINES) || (tChars > MAX_CHARS)) {

					if ((tLines < 1) && (tChars < 1)) {
						return;
					}

					/*
					 * Remove the first line
					 */

					tRemoved++;
					t = mConsole.getOffsetAtLine(1);
					mConsole.replaceTextRange(0, t, "");

					tChars = mConsole.getCharCount();
					tLines = mConsole.getLineCount();
				}

				// The same number of lines is cut from the top of each side bar to keep the rows
				// aligned.
				if (tRemoved > 0) {

					for (SideBar tSideBar : mSideBars) {
						StyledText tText = tSideBar.mText;
						t = tText.getOffsetAtLine(tRemoved);
						tText.replaceTextRange(0, t, "");
					}
				}

			} catch (Exception tEx) {

			}

		}
	}

	/*
	 * Strips a trailing line break and keeps it for the next text
	 */
	private String extr(final String pString, final int tL) {

		String tString = pString;

		// Strips a single trailing break. Example: "ab\r\n" returns "ab" and holds "\r\n"; "ab\n"
		// returns "ab" and holds "\n"; "a\n\n" returns "a\n" and holds "\n"; "\r" returns "" and
		// holds "\r". Text not ending in a break leaves mSavedNewline untouched.
		int tL1 = tL - 1;
		char tLast = tString.charAt(tL1);

		if (tLast == '\r') {

			mSavedNewline = "\r";
			tString = tString.substring(0, tL1);

		} else if (tLast == '\n') {

			tL1 = tL - 2;

			if ((tL >= 2) && (tString.charAt(tL1) == '\r')) {

				mSavedNewline = "\r\n";
				tString = tString.substring(0, tL1);

			} else {

				mSavedNewline = "\n";
				tString = tString.substring(0, tL1 + 1);
			}
		}
		return tString;
	}

	private void addHexText(final String pString, final boolean pInput) {

		int tChars = mConsole.getCharCount();

		try {

			// A partial line from the previous call is deleted and redrawn with the new bytes. The
			// deletion starts at the last line's offset, so the break before that line stays, and
			// the held "\n" is dropped so none is doubled.
			if (mHexCount != 0) {

				int tLine = mConsole.getLineCount();
				int tStart = mConsole.getOffsetAtLine(tLine - 1);
				int tLength = mConsole.getCharCount() - tStart;
				mConsole.replaceTextRange(tStart, tLength, "");
				mSavedNewline = null;
			}

			byte[] tBytes;

			try {

				// An unknown encoding name is logged and the platform default charset is used
				// instead.
				tBytes = pString.getBytes(mEncoding);

			} catch (UnsupportedEncodingException e) {

				mLogger.error("Exception occured: {}",e);

				tBytes = pString.getBytes();
			}

			// Every 16 buffered bytes produce one finished line and empty the buffer. Example: 20
			// bytes produce one full line and leave 4 bytes, which become a partial line.
			for (byte tChar : tBytes) {

				mHexBytes[mHexCount] = tChar;
				mHexInput[mHexCount] = pInput;

				if (++mHexCount == HEX_IN_LINE) {

					hexLine();
					mHexCount = 0;
				}
			}

			// The partial line is drawn, but mHexCount keeps its value, so the next call redraws
			// that line with more bytes.
			if (mHexCount > 0) {

				hexLine();
			}

			int tLines = mConsole.getLineCount();

			int tToAdd = -1;

			for (SideBar tSideBar : mSideBars) {

				int tId = tSideBar.mId;
				StyledText tText = tSideBar.mText;

				if (tToAdd < 0) {
					int tPrevLines = tText.getCharCount() == 0 ? 0 : tText.getLineCount();
					tToAdd = tLines - tPrevLines;
					if (tToAdd == 0) {
						break;
					}
				}

				String tContent = mParent.getSideBarContent(tId);

				boolean tSkipNewline = (tText.getCharCount() == 0);

				for (int i = 0; i < tToAdd; i++) {
					if (!tSkipNewline) {
						tText.append("\n " + tContent);
					} else {
						tText.append(" " + tContent);
						tSkipNewline = false;
					}
				}
			}

			int tRemoved = 0;

			// Trimming starts from the character count taken before this call's text was appended.
			removeLine(new FRemoveLineParameter(tChars, tLines, tRemoved));

		} catch (Exception tEx) {

			tEx.printStackTrace();
		}

	}

    /**
     * Cuts lines from the top while over either limit, stopping once the console has fewer than 3
     * lines. The count of cut lines is then removed from the top of every side bar.
     */
    private void removeLine(final FRemoveLineParameter parameterObject) {

		int t;
		int tRemoved = parameterObject.mRemoved;
		int tLines = parameterObject.mLines;
        int tChars = parameterObject.mChars;

		while (((tLines > 1) && (tLines > MAX_LINES))
				|| (tChars > MAX_CHARS)) {

			/*
			 * Remove the first line
			 */

			tRemoved++;

			if (mConsole.getLineCount() < 3) {
				break;
			}
			t = mConsole.getOffsetAtLine(1);
			mConsole.replaceTextRange(0, t, "");

			tChars = mConsole.getCharCount();
			tLines = mConsole.getLineCount();

		}

		if (tRemoved > 0) {

			for (SideBar tSideBar : mSideBars) {
				StyledText tText = tSideBar.mText;
				t = tText.getOffsetAtLine(tRemoved);
				tText.replaceTextRange(0, t, "");
			}
		}

	}

	/**
	 * Writes one dump line: hex pairs, padding, then the printable characters. A held break goes
	 * first so the line starts on a new row, and afterwards "\n" is held for the next line.
	 */
	private void hexLine() {

		int i;

		if (mSavedNewline != null) {
			mConsole.append(mSavedNewline);
			mSavedNewline = null;
		}

		StringBuilder tBuf = new StringBuilder();

		boolean tIn = false;
		boolean tOut = false;

		for (i = 0; i < mHexCount; i++) {

			byte tChar = mHexBytes[i];

			// Java formats a negative byte with %X by adding 256, so 0xFF prints as "FF". Each
			// byte takes 3 characters.
			tBuf.append(String.format("%02X", tChar));
			tBuf.append(' ');

			if (mHexInput[i]) {
				tIn = true;
			} else {
				tOut = true;
			}
		}

		// Padding makes the character column start at the same position on every line: 16 bytes
		// give 48 + 3 = 51 characters, and 4 bytes give 12 + (12*3 + 3) = 51.
		char[] tSpaceArray = new char[(HEX_IN_LINE - mHexCount) * 3 + 3];
		Arrays.fill(tSpaceArray, ' ');
		tBuf.append(tSpaceArray);

		for (i = 0; i < mHexCount; i++) {

			// Bytes from 0x20 to 0x7F are shown as characters. Bytes 0x80 and above are negative
			// as Java bytes and, like control codes, show as '.'.
			byte b = mHexBytes[i];
			tBuf.append(
					((b >= ' ') && (b <= 0x7f)) ? (char) b : '.');
		}

		mSavedNewline = "\n";

		String tS = tBuf.toString();
		int tOffs = mConsole.getCharCount();
		mConsole.append(tS);

		tBuf.delete(0, tBuf.length());

		// A line holding only incoming bytes stays plain; a line holding only outgoing bytes is
		// bold as a whole.
		if (!tOut) {
			return;
		}

		if (!tIn) {

			StyleRange tR = new StyleRange();
			tR.start = tOffs;
			tR.length = tS.length();
			tR.fontStyle = SWT.BOLD;
			mConsole.setStyleRange(tR);

			return;
		}

		// For mixed lines, a bold run opens at each switch to outgoing and closes at each switch
		// back to incoming, or at the end of the line. tOffs1 tracks the run in the hex part and
		// tOffs2 the run in the character part.
		boolean tLast = true;
		int tStart1 = 0;
		int tStart2 = 0;
		int tOffs1 = tOffs;
		int tOffs2 = tOffs1 + HEX_IN_LINE * 2 + HEX_IN_LINE / 2 + 1;

		for (i = 0; i < mHexCount; i++) {

			if (mHexInput[i] && !tLast) {

				StyleRange tR = new StyleRange();
				tR.start = tStart1;
				tR.length = tOffs1 - tStart1;
				tR.fontStyle = SWT.BOLD;
				mConsole.setStyleRange(tR);

				tR = new StyleRange();
				tR.start = tStart2;
				tR.length = tOffs2 - tStart2;
				tR.fontStyle = SWT.BOLD;
				mConsole.setStyleRange(tR);

				tLast = true;

			} else if (!mHexInput[i] && tLast) {

				tStart1 = tOffs1;
				tStart2 = tOffs2;
				tLast = false;
			}

			tOffs1 += 2;

			if (i % 2 == 1) {
				tOffs1++;
			}

			tOffs2++;
		}

		if (!tLast) {

			StyleRange tR = new StyleRange();
			tR.start = tStart1;
			tR.length = tOffs1 - tStart1;
			tR.fontStyle = SWT.BOLD;
			mConsole.setStyleRange(tR);

			tR = new StyleRange();
			tR.start = tStart2;
			tR.length = tOffs2 - tStart2;
			tR.fontStyle = SWT.BOLD;
			mConsole.setStyleRange(tR);
		}
	}

	/**
	 * Deferred with asyncExec so the size is computed after the current event has finished. It
	 * scrolls to the bottom. Example: content height 900 and a visible height of 300 give origin y
	 * 600; content shorter than the view gives 0.
	 */
	@Override
    public void updateScroll() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {

				try {

					// Returns only when both the content and the scrolled pane are disposed.
					if (mConsolePane.isDisposed()
							&& mScrolledPane.isDisposed()) {
						return;
					}

					Point tSize = mConsolePane.computeSize(-1, -1, true);
					mScrolledPane.setMinSize(tSize);

					Rectangle tArea = mScrolledPane.getClientArea();
					Point origin = mScrolledPane.getOrigin();
					origin.y = Math.max(0, tSize.y - tArea.height);
					mScrolledPane.setOrigin(origin);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Excluding the control removes it from the grid; layout(false) relays out without flushing
	 * cached sizes.
	 */
	void setGridDataVisible(final Control pControlGridData, final boolean pVisible) {

		GridData tData = (GridData) pControlGridData.getLayoutData();
		tData.exclude = !pVisible;

		layout(false);
	}

	@Override
    public void updateColors() {

	}

	/**
	 * Side bars get the same font as the console so their lines keep the console's line height and
	 * stay aligned with it.
	 */
	@Override
    public void setFont(final Font pFont) {

		mConsole.setFont(pFont);
		mFilterText.setFont(pFont);

		for (SideBar tSideBar : mSideBars) {
			tSideBar.mText.setFont(pFont);
		}

		layout();
	}

}
