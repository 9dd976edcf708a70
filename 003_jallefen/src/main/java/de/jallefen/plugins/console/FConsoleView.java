/*
 * Builds a terminal window that sends typed command lines over a link and shows sent and received
 * text in one or more stacked console panes, each of which can filter what it shows. The view sets
 * up the widgets, restores panes and options from its config node, and writes option changes back
 * to it. Enter on the entry line stores the text in a history ring, decorates it with the PFAL
 * prefix, a checksum and CR/LF endings, echoes it to every pane, then hands its bytes to the
 * control's link filter. The control calls updateOutgoin and setFilter to push outgoing and
 * incoming data into the panes on the SWT display thread. Both of these, and the Enter handler,
 * first stamp mTimestamp, which the panes read back through getSideBarContent.
 */
package de.jallefen.plugins.console;

import de.jallefen.IGlobals;
import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FAutoComplete;
import de.jallefen.plugins.FControl;
import de.jallefen.plugins.editor.FEditorView;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FGpsUtil;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FConsoleView extends FBorderView {
	/**
	 * Side-bar id for the timestamp column; it is the only id getSideBarContent answers, and any
	 * other id gets an empty string.
	 */
	public static final int SB_TIMESTAMP = 1;

	/**
	 * Capacity of the command history ring. mHistory is sized from it in createContents, and every
	 * ring index is taken modulo it.
	 */
	public static int HISTORY_MAX = 100;
	public static int MAX_LINE = 1000;
	/**
	 * Default pane character limit, 1000 lines of 80 characters, so 80000. It is used when the
	 * terminal settings have no maxChars entry.
	 */
	public static int MAX_CHARS = MAX_LINE * 80;

	private static final String SENDER_APPEND_CR = "sender_append_CR";
	private static final String SENDER_APPEND_LF = "sender_append_LF";

	/**
	 * Vertical sash that holds the console panes. removePane and maximizePane toggle its maximized
	 * control.
	 */
	private SashForm mSash;
	/**
	 * Live panes in creation order. Every broadcast, font change and settings pass walks this
	 * list.
	 */
	private ArrayList<FSimpleConsolePane> mTextPanes;
	/**
	 * Highest pane number handed out or restored so far. New panes are numbered one above it.
	 */
	private int mPaneNumber;
	private StyledText mEntry;
	private String[] mHistory;
	/**
	 * History ring state: mHistoryBegin is the slot of the oldest entry and mHistoryCount the
	 * number stored. mHistoryItem is how far back the arrow keys have stepped, where 0 means not
	 * browsing and 1 means the newest entry.
	 */
	private int mHistoryBegin, mHistoryCount, mHistoryItem;
	private Button mPFAL;
	private Button mCRC;
	public Composite mDetails;
	private Font mFont;
	public Composite mHorizontal;
	Button mHexButton;
	/**
	 * Time of the last send or receive, as hour:minute:second text, served to the panes' timestamp
	 * side bar.
	 */
	private String mTimestamp;
	/**
	 * Offset of the character underlined on the last left-arrow press; it is negative when there
	 * was none.
	 */
	private int mPos = 0;
	private Composite mComposite;
	private Button mDataFlowItem;
	private Button mSendCrItem;
	private Button mSendLfItem;
	/**
	 * Listener that re-highlights the caret character in HEX mode. It is attached only while the
	 * entry line has focus.
	 */
	private TextChangeListener mAsciiListener;

	public FConsoleView(FControl pControl, FNode pSaved) {
		super(pControl, "Terminal", pSaved, SWT.NONE
				| SWT.CLOSE
				| SWT.TITLE
				| SWT.RESIZE
				| SWT.MAX
				| SWT.MIN);
		// A null saved node means a brand-new view. Only then are the plugin name and creation
		// command recorded, the font set from settings, a default size applied and the configured
		// caption used; restored views skip all of this.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin",
					pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "cmdconsole_show");
			// apply font configurations
			configureConsole();
			setMinimumSize(200, 150);
			setSize(700, 900);
			// set title
			setTitle();
		}
	}

	/**
	 * Starts from the FFonts monospaced defaults and replaces each of name, height and style with
	 * the plugins/terminal setting, when present. The height and style settings go through
	 * Integer.parseInt, so a non-numeric value throws NumberFormatException before the font is
	 * set.
	 */
	public void configureConsole() {

		String tFontName = FFonts.getMonospacedFontName();
		int tFontHeigt = FFonts.getDefaultFontSize();
		int tFontStyle = FFonts.getDefaultFontStyle();

		if ((FApp.AppDb.getSettings().node("plugins", "terminal")
				.containsPropertyName("console_font_name"))) {
			tFontName = FApp.AppDb.getSettings()
					.node("plugins", "terminal")
					.property("console_font_name");
		}

		if ((FApp.AppDb.getSettings().node("plugins", "terminal")
				.containsPropertyName("console_font_heigt"))) {
			tFontHeigt = Integer.parseInt(FApp.AppDb.getSettings()
					.node("plugins", "terminal")
					.property("console_font_heigt"));
		}

		if ((FApp.AppDb.getSettings().node("plugins", "terminal")
				.containsPropertyName("console_font_style"))) {
			tFontStyle = Integer.parseInt(FApp.AppDb.getSettings()
					.node("plugins", "terminal")
					.property("console_font_style"));
		}
		setFont(FFonts.getFont(tFontName, tFontHeigt, tFontStyle));
	}

	@Override
	public void setFont(Font pFont) {
		// Kept so that panes created later by addPane get the same font.
		mFont = pFont;
		mEntry.setFont(pFont);
		for (IConsole tPane : mTextPanes) {
			tPane.setFont(pFont);
		}
	}

	/**
	 * Queues the control's current outgoing data onto the display thread and returns at once. The
	 * timestamp is taken now, on the calling thread, so it reflects when the data was handed over
	 * rather than when it is drawn.
	 */
	public synchronized void updateOutgoin() {
		assignTimestamp();

		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (final FSimpleConsolePane tPane : mTextPanes) {
					if (tPane.isDisposed()) {
						// Leaves the whole run, so panes after a disposed one receive nothing from
						// this call.
						return;
					}

					// Filtering applies only when both the out-filter and the plain filter are
					// enabled, selected and non-empty. Otherwise the pane gets the outgoing data
					// unconditionally in the else branch.
					if (tPane.mOutFilterEnable.getEnabled()
							&& tPane.mOutFilterEnable.getSelection()
							&& tPane.getOutFilter().length > 0
							&& tPane.mFilterEnable.getEnabled()
							&& tPane.mFilterEnable.getSelection()
							&& tPane.getFilter().length > 0) {

						// Walks the out-filter by index and reads the plain filter at the same
						// index. The first index that passes appends the data once and breaks.
						for (int i = 0; i < tPane.getOutFilter().length; i++) {

							try {
								// A plain filter containing "pfal" in any case first appends the
								// outgoing data, when not null. It then drains the pending
								// response of every view whose caption contains "Editor" into this
								// pane and calls nullifyResponce on it.
								if (tPane.getFilter()[i].toLowerCase()
										.contains("pfal")) {
									if (((FConsoleControl) getControl())
											.getOutgoingData() != null) {
										tPane.addText(
												((FConsoleControl) getControl())
														.getOutgoingData(),
												false);
									}

									final FViewManager tManager = FViewManager
											.getManager();

									final ArrayList<FView> tViews = tManager
											.getViews();

									// iterate through all views
									for (int x = tViews.size() - 1; x >= 0; --x) {
										final FView tView = tViews.get(x);

										if (tView.getCaption().contains(
												"Editor")) {
											tPane.addText(
													((FEditorView) tView)
															.getResponse(),
													false);
											((FEditorView) tView)
													.nullifyResponce();
										}
									}
								}

								if (tPane.getOutFilter()[i] == null) {
									continue;
								}

								else if (tPane.getFilterType() == 2) { // regex

									// check if filter or out filter matches
									// data
									if (!Pattern.matches(
											tPane.getOutFilter()[i],
											((FConsoleControl) getControl())
													.getOutgoingData())
											&& !Pattern.matches(
													tPane.getFilter()[i],
													((FConsoleControl) getControl())
															.getOutgoingData())) {
										continue;
									}

								} else {

									// check if filter or out filter contains
									// data
									if (!((FConsoleControl) getControl())
											.getOutgoingData().contains(
													tPane.getOutFilter()[i])
											&& !Pattern
													.matches(
															tPane.getFilter()[i],
															((FConsoleControl) getControl())
																	.getOutgoingData())) {
										continue;
									}
								}
							} catch (Exception e1) {
								// A failed test, such as an invalid regex or null outgoing data,
								// is only logged. Control then falls through and appends the data
								// for this index.
								FLoggerFactory.getLogger(getClass()).error(
										"Exception occured: {e1}", e1);
							}

							tPane.addText(((FConsoleControl) getControl())
									.getOutgoingData(), false);
							break;
						}

					} else {

						tPane.addText(((FConsoleControl) getControl())
								.getOutgoingData(), false);
					}
				}
			}
		});

	}

	/**
	 * Called by panes to fill their side bars. SB_TIMESTAMP yields the last stamp, which is null
	 * until the first send or receive.
	 */
	public String getSideBarContent(int pId) {
		if (pId == SB_TIMESTAMP) {
			return mTimestamp;
		}
		return "";
	}

	@Override
	protected void createContents() {
		super.createContents();
		mComposite = getComposite();

		GridLayout tLayout = new GridLayout();
		tLayout.marginHeight = 0;
		tLayout.marginWidth = 0;
		tLayout.horizontalSpacing = 0;
		tLayout.verticalSpacing = 0;
		mComposite.setLayout(tLayout);

		// tool bar
		Composite lToolBarComp = new Composite(mComposite, SWT.NONE);
		GridLayout tToolLayout = new GridLayout();
		tToolLayout.marginHeight = 0;
		tToolLayout.marginWidth = 0;
		tToolLayout.horizontalSpacing = 0;
		tToolLayout.verticalSpacing = 0;
		lToolBarComp.setLayout(tToolLayout);
		lToolBarComp.setLayoutData(new GridData());

		ToolBar lToolBar = new ToolBar(lToolBarComp, SWT.FLAT);
		GridData tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		lToolBar.setLayoutData(tData);

		ToolItem tAddItem = new ToolItem(lToolBar, SWT.PUSH);
		tAddItem.setText(" <Add Filter> ");

		// create sashform for panes
		mTextPanes = new ArrayList<FSimpleConsolePane>();
		mPaneNumber = 0;

		mSash = new SashForm(mComposite, SWT.VERTICAL);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mSash.setLayoutData(tData);

		// entry line

		mHorizontal = new Composite(mComposite, SWT.NONE);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mHorizontal.setLayoutData(tData);
		tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.marginTop = 3;
		tLayout.horizontalSpacing = 5;
		tLayout.verticalSpacing = 0;
		tLayout.numColumns = 7;
		mHorizontal.setLayout(tLayout);

		mEntry = new StyledText(mHorizontal, SWT.SINGLE | SWT.BORDER);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mEntry.setLayoutData(tData);
		mEntry.setEditable(true);

		// enable autocomplete functionality
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				FAutoComplete FAutoComplete = new FAutoComplete(mEntry);
				FAutoComplete.setLineAutoComplete();
			}
		});

		// HEX button
		mHexButton = new Button(mHorizontal, SWT.CHECK);
		mHexButton.setText("HEX");
		// Each checkbox restores its state from a "1"/"0" property. HEX, PFAL and CRC default to
		// off, and CR and LF default to on.
		if (getConfigNode().containsPropertyName("hex")) {
			mHexButton
					.setSelection(getConfigNode().property("hex").equals("1"));
		} else {
			mHexButton.setSelection(false);
		}

		// PFAL button
		mPFAL = new Button(mHorizontal, SWT.CHECK);
		mPFAL.setText("PFAL");
		if (getConfigNode().containsPropertyName("appendPFAL")) {
			mPFAL.setSelection(getConfigNode().property("appendPFAL").equals(
					"1"));
		} else {
			mPFAL.setSelection(false);
		}

		// CRC button
		mCRC = new Button(mHorizontal, SWT.CHECK);
		mCRC.setText("CRC");
		if (getConfigNode().containsPropertyName("appendCRC")) {
			mCRC.setSelection(getConfigNode().property("appendCRC").equals("1"));
		} else {
			mCRC.setSelection(false);
		}

		// CR button
		mSendCrItem = new Button(mHorizontal, SWT.CHECK);
		mSendCrItem.setText("CR");

		if (getConfigNode().containsPropertyName(SENDER_APPEND_CR)) {
			mSendCrItem.setSelection(getConfigNode().property(SENDER_APPEND_CR)
					.equals("1"));
		} else {
			mSendCrItem.setSelection(true);
		}
		mSendCrItem.addSelectionListener(new senderAppenderItemListener());

		// LF button
		mSendLfItem = new Button(mHorizontal, SWT.CHECK);
		mSendLfItem.setText("LF");

		if (getConfigNode().containsPropertyName(SENDER_APPEND_LF)) {
			mSendLfItem.setSelection(getConfigNode().property(SENDER_APPEND_LF)
					.equals("1"));
		} else {
			mSendLfItem.setSelection(true);
		}
		mSendLfItem.addSelectionListener(new senderAppenderItemListener());

		// Run once here so both append properties are written before the Enter handler reads them
		// with property(...).equals.
		toogleSenderAppender();

		// data flow item
		mDataFlowItem = new Button(mHorizontal, SWT.CHECK);
		mDataFlowItem.setText("flow");
		// Checked when the control is in CONTINOUS mode; toggling it switches the control via
		// toogleDataFlowMode.
		mDataFlowItem
				.setSelection(((FConsoleControl) getControl())
						.getDataFlowMode() == FConsoleControl.DataFlowMode.CONTINOUS);
		mDataFlowItem.addSelectionListener(new dataFlowItemListener());

		// command history
		mHistory = new String[FConsoleView.HISTORY_MAX];
		mHistoryItem = 0;
		mHistoryCount = 0;
		mHistoryBegin = 0;

		mAsciiListener = new TextChangeListener() {
			public void textChanging(TextChangingEvent event) {
			}

			public void textChanged(TextChangedEvent event) {
				if (mHexButton.getSelection()) {
					setStrike();
				}
			}

			public void textSet(TextChangedEvent event) {
			}
		};

		// Attaching the ASCII listener on focus gain and removing it on focus loss keeps HEX
		// highlighting to the time the user is editing. Both directions clear stale styling.
		final FocusListener tFocus = new FocusListener() {
			@Override
			public void focusGained(FocusEvent pFe) {
				if (pFe.widget == mEntry) {
					mEntry.getContent().addTextChangeListener(mAsciiListener);
					resetEntryStyleRanges();
				}
			}

			@Override
			public void focusLost(FocusEvent pFe) {
				if (pFe.widget == mEntry) {
					mEntry.getContent()
							.removeTextChangeListener(mAsciiListener);
					resetEntryStyleRanges();
				}
			}
		};
		// effectively activate the focus listener
		mEntry.addFocusListener(tFocus);

		// Runs before the key reaches the entry, so caret offsets read here are the positions
		// before the key moves the caret.
		mEntry.addVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent e) {

				// CTRL+C
				boolean isCtrlC = ((e.stateMask == SWT.CONTROL) && (e.character == ((char) 3)));

				// CTRL+Z
				boolean isCtrlZ = ((e.stateMask == SWT.CONTROL) && (e.character == ((char) 0x1A)));

				// Ctrl+Z and Ctrl+C each send their control byte followed by CRLF straight down
				// the link, without touching the entry text or the panes.
				if (isCtrlZ) {
					try {
						((FConsoleControl) getControl()).getLinkFilter()
								.insertDownstream(IGlobals.CTRL_Z);
						((FConsoleControl) getControl()).getLinkFilter()
								.insertDownstream(IGlobals.CRLF);
					} catch (final IOException e1) {
						FLoggerFactory.getLogger(getClass()).error(
								"Exception occured: {e1}", e1);
					}
				}

				if (isCtrlC) {
					try {
						((FConsoleControl) getControl()).getLinkFilter()
								.insertDownstream(IGlobals.CTRL_C);
						((FConsoleControl) getControl()).getLinkFilter()
								.insertDownstream(IGlobals.CRLF);
					} catch (final IOException e1) {
						FLoggerFactory.getLogger(getClass()).error(
								"Exception occured: {e1}", e1);
					}
				}

				if (e.character == SWT.CR || e.character == SWT.LF) {
					// The raw typed text goes into history before any decoration, so recalled
					// lines are re-decorated with the current settings on the next Enter.
					String tText = mEntry.getText();
					addToHistory(tText);
					mHistoryItem = 0;

					// The PFAL prefix is added only when the text does not already start with
					// "$pfal," in any case. For example, "Sys.Version" becomes
					// "$PFAL,Sys.Version".
					if (mPFAL.getSelection()) {
						if (!tText.toLowerCase().startsWith("$pfal,")) {
							tText = "$PFAL," + tText;
						}
					}

					// The checksum covers the text after a leading "$". With PFAL on,
					// "$PFAL,Sys.Version" becomes "$PFAL,Sys.Version*" followed by
					// FGpsUtil.calc_check_sum of "PFAL,Sys.Version". Text without "$" gets one
					// prepended and its whole content checksummed.
					if (mCRC.getSelection()) {
						if (tText.startsWith("$")) {
							tText = tText + "*"
									+ FGpsUtil.calc_check_sum(tText.substring(1));
						} else {
							tText = "$" + tText + "*"
									+ FGpsUtil.calc_check_sum(tText);
						}
					}

					// These read the properties kept by toogleSenderAppender. With both on,
					// "$PFAL,Sys.Version*XX" is sent as "...*XX\r\n".
					if (getConfigNode().property("sender_append_CR").equals(
							"1")) {
						tText = tText + "\r";
					}

					if (getConfigNode().property("sender_append_LF").equals(
							"1")) {
						tText = tText + "\n";
					}

					// Stops the entry from acting on the Enter key itself. The line is echoed to
					// every pane before sending, so it appears even if the send fails.
					e.doit = false;
					assignTimestamp();

					for (final IConsole tPane : mTextPanes) {
						tPane.addText(tText, false);
					}

					try {
						((FConsoleControl) getControl()).getLinkFilter()
								.insertDownstream(tText.getBytes());
					} catch (final IOException e1) {
						FLoggerFactory.getLogger(getClass())
								.error("failure while sending command: {}",
										tText);
						FLoggerFactory.getLogger(getClass()).error(
								"Exception occured: {e1}", e1);
					}

					// Cleared even when sending failed; the line stays recoverable from history.
					mEntry.setText("");

				} else if (e.keyCode == SWT.ARROW_UP) {
					// Steps one entry older, up to mHistoryCount. Slot (begin + count - item) %
					// HISTORY_MAX with item 1 is the newest entry; for example, begin 1 and count
					// 100 give slot 0.
					if (mHistoryItem < mHistoryCount) {
						++mHistoryItem;
						int t = (mHistoryBegin + mHistoryCount - mHistoryItem)
								% HISTORY_MAX;
						mEntry.setText(mHistory[t]);
						mEntry.setCaretOffset(mEntry.getCharCount());
					}
					// Consumed so the caret is not moved to the line start; it is placed at the
					// end of the recalled text instead.
					e.doit = false;
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					// Steps toward newer entries. Leaving entry 1 returns to an empty line with
					// browsing reset to 0.
					if (mHistoryItem > 1) {
						--mHistoryItem;
						int t = (mHistoryBegin + mHistoryCount - mHistoryItem)
								% HISTORY_MAX;
						mEntry.setText(mHistory[t]);
						mEntry.setCaretOffset(mEntry.getCharCount());
					} else if (mHistoryItem == 1) {
						mHistoryItem = 0;
						mEntry.setText("");
					}
					e.doit = false;
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					mEntry.update();
					resetEntryStyleRanges();
					StyleRange tEntryStyle = new StyleRange();
					tEntryStyle.foreground = ((FSwtApp) FApp.App).getDisplay()
							.getSystemColor(SWT.COLOR_DARK_MAGENTA);
					tEntryStyle.fontStyle = SWT.BOLD;
					tEntryStyle.underline = true;
					// The caret has not moved yet, so after the left move it will sit at offset -
					// 1, and offset - 2 is the character left of that. For example, "ABCD" with
					// the caret at 4 underlines index 2, 'C'. At offsets 0 and 1 nothing is
					// styled.
					mPos = mEntry.getCaretOffset() - 2;
					if (mPos >= 0) {
						tEntryStyle.start = mPos;
						tEntryStyle.length = 1;
						mEntry.setStyleRange(tEntryStyle);
						mHexButton.getSelection();

					}
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					mEntry.update();
					// Restyles from the current caret offset, which is the position before the
					// right move is applied.
					setStrike();
				}

			}
		});

		SelectionListener tListener = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent tEvent) {
				// One listener serves the Add Filter item and the HEX, PFAL and CRC boxes. Each
				// box writes its state to the config node as "1" or "0".
				if (tEvent.widget == tAddItem) {
					addPane();
				} else if (tEvent.widget == mHexButton) {
					boolean tSel = mHexButton.getSelection();
					getConfigNode().putProperty("showHex", tSel ? "1" : "0");
				} else if (tEvent.widget == mPFAL) {
					boolean tSel = mPFAL.getSelection();
					getConfigNode()
							.putProperty("appendPFAL", tSel ? "1" : "0");
				} else if (tEvent.widget == mCRC) {
					boolean tSel = mCRC.getSelection();
					getConfigNode().putProperty("appendCRC", tSel ? "1" : "0");
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent tEvent) {
				widgetSelected(tEvent);
			}
		};

		tAddItem.addSelectionListener(tListener);
		mHexButton.addSelectionListener(tListener);
		mPFAL.addSelectionListener(tListener);
		mCRC.addSelectionListener(tListener);

		// restore configured panes
		FNode tNode = getConfigNode().getNode("panels");
		// With no saved panels the view starts with a single fresh pane. Otherwise every saved
		// panel node is re-created under its stored number.
		if (tNode == null) {
			addPane();
		} else {
			for (FNode tPanel : tNode.getAllNodes()) {
				addPane(tPanel);
			}
		}
		// go through configuration settings
		if (getConfigNode().containsPropertyName("filterVisible")) {
			boolean tVis = getConfigNode().property("filterVisible").equals("1");
			for (FSimpleConsolePane tPane : mTextPanes) {
				tPane.setGridDataVisible(tPane.mFilterDetail, tVis);
			}
		}
		if (getConfigNode().containsPropertyName("detailsVisible")) {
			boolean tVis = getConfigNode().property("detailsVisible")
					.equals("1");
			setGridDataVisible(mHorizontal, tVis);
			if (mDetails != null) {
				setGridDataVisible(mDetails, tVis);
			}
		}

		if (getConfigNode().containsPropertyName("iconsVisible")) {
			boolean tVis = getConfigNode().property("iconsVisible").equals("1");
			for (FSimpleConsolePane tPane : mTextPanes) {
				tPane.setGridDataVisible(tPane.mIconBar, tVis);
				tPane.mIconBar.setVisible(tVis);
			}
		}
		if (getConfigNode().containsPropertyName("toolbarVisible")) {
			boolean tVis = getConfigNode().property("toolbarVisible").equals(
					"1");
			setGridDataVisible(lToolBarComp, tVis);
			lToolBarComp.setVisible(tVis);
			lToolBar.setVisible(tVis);
		}

		// retrieve MAX_CHARS and MAX_LINE from the terminal settings
		for (final FSimpleConsolePane tPane : mTextPanes) {

			if ((FApp.AppDb.getSettings().node("plugins", "terminal")
					.containsPropertyName("maxChars"))) {
				tPane.MAX_CHARS = Integer.parseInt(FApp.AppDb.getSettings()
						.node("plugins", "terminal").property("maxChars"));
			} else {
				tPane.MAX_CHARS = MAX_CHARS;
			}

			if ((FApp.AppDb.getSettings().node("plugins", "terminal")
					.containsPropertyName("maxLines"))) {
				tPane.MAX_LINE = Integer.parseInt(FApp.AppDb.getSettings()
						.node("plugins", "terminal").property("maxLines"));
			} else {
				tPane.MAX_LINE = MAX_LINE;
			}
		}

		// update font changes
		configureConsole();

		setHighlightText();

	}

	/**
	 * Delivers the control's current incoming data to every live pane. syncExec blocks the caller
	 * until the display thread has finished.
	 */
	public void setFilter() {

		// gets all FEditorView
		getEditors();

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					assignTimestamp();
					for (final FSimpleConsolePane tPane : mTextPanes) {
						if (tPane.isDisposed()) {
							continue;
						}

						// A pane with no active, non-empty filter receives all incoming data in
						// the else branch.
						if (tPane.mFilterEnable.getEnabled()
								&& tPane.mFilterEnable.getSelection()
								&& tPane.getFilter().length > 0) {

							final String tinput = ((FConsoleControl) getControl())
									.getIncommingData();

							String[] tFilters = tPane.getFilter();
							final int tFilterType = tPane.getFilterType();

							// The first filter that passes appends the input and breaks, so a pane
							// gets the input at most once. Null filter slots are skipped.
							for (String tFilter : tFilters) {
								if (tFilter == null) {
									continue;
								}

								// Regex mode compiles each filter on every call and requires a
								// whole-string match.
								if (tFilterType == 2) {
									final Pattern tPattern = Pattern
											.compile(tFilter);
									if (tPattern.matcher(tinput).matches()) {
										tPane.addText(tinput, true);
										break;
									}
								} else {
									// Otherwise matching ignores case. A leading "!" inverts it:
									// "!gps" accepts any input that does not contain "gps", such
									// as "$PFAL,OK".
									if (tFilter.toLowerCase().startsWith("!")) {
										if (!tinput
												.toLowerCase()
												.contains(
														tFilter.toLowerCase()
																.substring(1))) {
											tPane.addText(tinput, true);
											break;
										}
									} else {
										if (tinput.toLowerCase().contains(
												tFilter.toLowerCase())) {
											tPane.addText(tinput, true);
											break;
										}
									}
								}
							}
						} else {
							tPane.addText(((FConsoleControl) getControl())
									.getIncommingData(), true);

						}
					}
				} catch (Exception e1) {
					// The try covers the whole pane loop, so one exception, such as a
					// PatternSyntaxException from a bad regex, skips all remaining panes for this
					// input.
					FLoggerFactory.getLogger(getClass()).error(
							"Exception occured: {e1}", e1);
				}
			}
		});
	}

	/**
	 * Collects views whose caption contains "Editor", walking the manager's list from last to
	 * first, and casts each one to FEditorView.
	 */
	private List<FEditorView> getEditors() {
		final List<FEditorView> tEditors = new ArrayList<FEditorView>();
		final FViewManager tManager = FViewManager.getManager();

		final ArrayList<FView> tViews = tManager.getViews();

		// iterate through all views
		for (int x = tViews.size() - 1; x >= 0; --x) {
			final FView tView = tViews.get(x);

			if (tView.getCaption().contains("Editor")) {
				tEditors.add((FEditorView) tView);
			}
		}

		return tEditors;
	}

	// use the configured caption as title, if any
	private void setTitle() {
		if ((FApp.AppDb.getSettings().node("plugins", "terminal")
				.containsPropertyName("caption"))) {
			setText(FApp.AppDb.getSettings().node("plugins", "terminal")
					.property("caption"));
		}
	}

	// apply the configured highlight text to all panes
	private void setHighlightText() {
		for (IConsole tPane : mTextPanes) {
			if (getConfigNode().containsPropertyName("otherText")) {
				tPane.setHighLight(getConfigNode().property("otherText"));
			}
		}
	}

	/**
	 * The control's layout data must be GridData or the cast throws. Excluding it drops it from
	 * the grid, and the view's composite is laid out again so its space is reclaimed.
	 */
	public void setGridDataVisible(Control pControlGridData, boolean pVisible) {
		GridData tData = (GridData) pControlGridData.getLayoutData();
		tData.exclude = !pVisible;
		mComposite.layout(false);
	}

	/**
	 * Appends to the ring, skipping empty text and text equal to the newest entry. When full it
	 * drops the oldest first. For example, count 100 and begin 0 give a reduction of 1: begin
	 * becomes 1, count becomes 99, the text goes into slot (1 + 99) % 100 = 0, and count returns
	 * to 100.
	 */
	private void addToHistory(String pText) {
		if (pText.isEmpty()) {
			return;
		}

		if ((mHistoryCount > 0)
				&& mHistory[(mHistoryBegin + mHistoryCount - 1) % HISTORY_MAX]
						.equals(pText)) {
			return;
		}

		if (mHistoryCount >= HISTORY_MAX) {
			int tReduce = mHistoryCount - HISTORY_MAX + 1;
			mHistoryBegin = (mHistoryBegin + tReduce) % HISTORY_MAX;
			mHistoryCount -= tReduce;
		}

		mHistory[(mHistoryBegin + mHistoryCount) % HISTORY_MAX] = pText;
		++mHistoryCount;
	}

	/**
	 * Pre-increments, so the first fresh pane is number 1.
	 */
	private int getPaneNumber() {
		return ++mPaneNumber;
	}

	/**
	 * Raises the counter to a restored pane's number, so fresh panes never reuse one. Restoring
	 * "1" and "3" makes the next fresh pane "Console 4".
	 */
	private void usedPaneNumber(int pNumber) {
		if (mPaneNumber < pNumber) {
			mPaneNumber = pNumber;
		}
	}

	// add pane
	private void addPane() {
		addPane(null);
	}

	/**
	 * A restored panel keeps its node name as its number. That name must parse as an integer, or
	 * NumberFormatException is thrown. The pane gets its own child config node under "panels".
	 */
	private void addPane(FNode pPanel) {
		String tNum;
		if (pPanel == null) {
			tNum = String.valueOf(getPaneNumber());
		} else {
			tNum = pPanel.getName();
			usedPaneNumber(Integer.parseInt(tNum));
		}
		FNode tConfigNode = getConfigNode().node("panels", tNum);
		FSimpleConsolePane tPane = new FSimpleConsolePane(
				new FSimpleConsolePaneParameter(mSash, SWT.BORDER, this,
						"Console " + tNum, tConfigNode, pPanel));
		tPane.setFont(mFont);
		mSash.layout();
		mTextPanes.add(tPane);
		// The placeholder has the same eight-character hh:mm:ss shape as the timestamps written by
		// assignTimestamp.
		tPane.addSideBar(SB_TIMESTAMP, "99:99:99");
	}

	/**
	 * Paints the whole entry text black, normal weight and without underline, wiping any earlier
	 * caret highlight.
	 */
	private void resetEntryStyleRanges() {
		StyleRange tNullStyle = new StyleRange();
		tNullStyle.foreground = ((FSwtApp) FApp.App).getDisplay()
				.getSystemColor(SWT.COLOR_BLACK);
		tNullStyle.fontStyle = SWT.NORMAL;
		tNullStyle.start = 0;
		tNullStyle.length = mEntry.getText().length();
		tNullStyle.underline = false;
		mEntry.setStyleRange(tNullStyle);
	}

	// highlight the character at the caret in hex mode
	void setStrike() {
		// The old highlight is always cleared first. Nothing new is styled on empty text, with the
		// caret at 0, or when HEX is off.
		mEntry.update();
		resetEntryStyleRanges();
		StyleRange tEntryStyle = new StyleRange();
		tEntryStyle.foreground = ((FSwtApp) FApp.App).getDisplay()
				.getSystemColor(SWT.COLOR_DARK_MAGENTA);
		tEntryStyle.fontStyle = SWT.BOLD;
		tEntryStyle.underline = true;

		if (mEntry.getText().isEmpty()) {
			return;
		} else if (mEntry.getCaretOffset() < 1) {
			return;
		}

		// At the end of the text there is no character under the caret, so the last one is marked
		// instead. "ABCD" with the caret at 4 marks index 3, while the caret at 2 marks index 2.
		if (mEntry.getCaretOffset() == mEntry.getCharCount()) {
			tEntryStyle.start = mEntry.getCaretOffset() - 1;
			tEntryStyle.length = 1;

			if (mHexButton.getSelection()) {
				mEntry.setStyleRange(tEntryStyle);
			}
		} else {
			tEntryStyle.start = mEntry.getCaretOffset();
			tEntryStyle.length = 1;

			if (mHexButton.getSelection()) {
				mEntry.setStyleRange(tEntryStyle);
			}
		}
	}

	private void cleareAllPanes() {
		for (IConsole tPane : mTextPanes) {
			tPane.clear();
		}
	}

	/**
	 * The maximized control is released before disposal so the sash never keeps a disposed pane
	 * maximized. The pane leaves the list before it is disposed, so later broadcasts skip it.
	 */
	public void removePane(FSimpleConsolePane pPane) {
		if (mSash.getMaximizedControl() == pPane) {
			mSash.setMaximizedControl(null);
		}
		mTextPanes.remove(pPane);
		pPane.dispose();
		mSash.layout();
	}

	/**
	 * Shows only this pane in the sash; removePane releases it again.
	 */
	void maximizePane(FSimpleConsolePane pPane) {
		mSash.setMaximizedControl(pPane);
	}

	private void assignTimestamp() {
		// %tT gives 24-hour hour:minute:second with zero padding, such as 14:05:09.
		mTimestamp = String.format("%tT", Calendar.getInstance());
	}

	@Override
	public void clear() {
		cleareAllPanes();
	}

	/**
	 * Checked flow selects CONTINOUS mode; unchecked selects DELIMITER_SEPARATED.
	 */
	private void toogleDataFlowMode() {
		((FConsoleControl) getControl())
				.setDataFlowMode(mDataFlowItem.getSelection() ? FConsoleControl.DataFlowMode.CONTINOUS
						: FConsoleControl.DataFlowMode.DELIMITER_SEPARATED);
	}

	/**
	 * Persists both checkboxes, which the Enter handler reads, and sets the control's downstream
	 * separator to match. Both checked gives IGlobals.CRLF_STRING, CR alone "\r", LF alone "\n"
	 * and neither an empty separator.
	 */
	private void toogleSenderAppender() {
		final boolean tSendCr = mSendCrItem.getSelection();
		final boolean tSendLf = mSendLfItem.getSelection();

		getConfigNode().putProperty(SENDER_APPEND_CR, tSendCr ? "1" : "0");
		getConfigNode().putProperty(SENDER_APPEND_LF, tSendLf ? "1" : "0");

		((FConsoleControl) getControl()).getDownSeparator().setSeparator(
				tSendCr && tSendLf ? IGlobals.CRLF_STRING : tSendCr ? "\r"
						: tSendLf ? "\n" : "");
	}

	// internal listeners

	class dataFlowItemListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(final SelectionEvent arg0) {
			toogleDataFlowMode();
		}

		@Override
		public void widgetSelected(final SelectionEvent arg0) {
			toogleDataFlowMode();
		}
	}

	/**
	 * Shared by the CR and LF boxes. Either change re-reads both and rewrites both properties and
	 * the separator.
	 */
	class senderAppenderItemListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(final SelectionEvent arg0) {
			toogleSenderAppender();
		}

		@Override
		public void widgetSelected(final SelectionEvent arg0) {
			toogleSenderAppender();
		}
	}
}
