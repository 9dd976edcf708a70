package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.pfal.FCommandResponce;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FImageRegistry;
import de.jallefen.util.FLineStyler;
import de.jallefen.util.FUtil;
import de.jallefen.util.compare.FAlphaNumericComparator;
import de.jallefen.view.dialogs.FAutoCompletionEditor;
import de.jallefen.view.widgets.FBorderView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Stack;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;

/**
 * The view listens to its own StyledText widgets for content and modify events and for mouse
 * hover, and its Observable methods at the end keep no observers.
 */
public class FEditorView extends FBorderView implements FDataConsumer, ExtendedModifyListener, TextChangeListener, MouseTrackListener, IEditor, Observable {
	/**
	 * Undo stack of the most recently created tab; every tab's own stack is also stored on its
	 * StyledText under the key "undo", which is where undo() reads it.
	 */
	private Stack<TextChange> mChanges;
	/**
	 * Once a tab's undo stack grows past this size, the oldest entry at index 0 is dropped, so at
	 * most 1500 steps can be undone.
	 */
	private static final int UNDO_LIMIT = 1500;
	/**
	 * Raised by undo() while it writes the old text back, so that this write is not pushed onto
	 * the stack as a new change.
	 */
	private boolean mIgnoreUndo = false;
	public ToolItem mLoad;
	private String mFilePath;
	/**
	 * Number of tabs read from the "editors" property while tabs are restored; returned by
	 * getEditorCount.
	 */
	private int mEditors;
	FLogger mLogger = FLoggerFactory.getLogger(getClass());
	/**
	 * Number used in the title of the next "Editor N" tab; addNewTab resets it to 1 when the
	 * folder is empty, and disposing the view sets it to 0.
	 */
	private int mNextEditor;

	/** The structure for the styled text */
	private StyledText mStyledText;
	/** Structure for tab folder */
	public CTabFolder mTabFolder;
	/** Structure for the line styler */
	private FLineStyler mStyler;
	/** The array list used to save the open tab items dynamically */
	private ArrayList<CTabItem> mItems = new ArrayList<CTabItem>();
	/** Stores if the current line is a comment */
	private boolean mComment = false;
	/** The structure for the file to work with */
	public File mFile;
	/** The position to set colours to */
	private int mPos;
	/** The number of commands which produced an error */
	private int mErrorCount;
	/** The number of commands wich produced no error */
	private int mSuccessCount;
	/** The number of commands loaded */
	private int mCommandCount;
	/** The position where the selection starts */
	private int mSelPos;
	/** The structure for the grouped checkes */
	private Composite mComposite;
	/** Checkbox to append a CRC to the commands */
	public Button mCRC;
	/**
	 * PFAL conformity checkbox; toggling it also sets the CRC checkbox and mCRCMode to the same
	 * state.
	 */
	public Button mPFAL;
	/** This is the configuration thread */
	public Thread mRun;
	/** Switches running mode on and off */
	public boolean mRunning;

	/** Indicates if a CRC shall be appended to the commands*/
	private boolean mCRCMode;
	/** Indicates if a pfal check shall be done*/
	private boolean mPFALMode;
	/**
	 * Toolbar items, compared by identity in the shared toolbar listener and switched on and off
	 * as a group by the enable and disable helpers.
	 */
	private ToolItem mNewTab;
	private ToolItem mOpen;
	private ToolItem mRead;
	private ToolItem mReadAll;
	private ToolItem mClear;
	private ToolItem mSave;
	private ToolItem mSaveAs;
	private ToolItem mCut;
	private ToolItem mCopy;
	private ToolItem mPaste;
	/** The maximum number of tries for a command*/
	private int mMaxRetry = 1;
	/** Indicates if we read the full configuration, or only the user settings*/
	boolean mReadConfig = false;
	/** The command to read entire configuration or only user settings*/
	private String mReadCommand;
	/** The type oft he setting to read*/
	private String mReadType;
	/** The revision number*/
	public String mRevisionName;
	/** The delay in ms to wait for device responce*/
	private int mDelay;
	/**
	 * Character offset under the mouse pointer, computed by mouseHover to find which line's
	 * response to show.
	 */
	private int mOffset;
	/**
	 * Editor most operations act on; many handlers re-read it from the folder selection, and after
	 * addNewTab it is the newest tab.
	 */
	private StyledText mRunningStyledText;
	/**
	 * Find and replace panel; Ctrl+F creates a new one when this one has been disposed.
	 */
	private FFindReplaceView mReplace = new FFindReplaceView(getComposite());
	private int mNum = 0;
	/**
	 * Set when the toolbar is disposed, so enableButtons1 stops touching its items.
	 */
	private boolean mDisposed = false;
	/**
	 * Worker thread of loopCommand, which sends mLoopCommand until stopLoading or stopLoadingConf
	 * stops it.
	 */
	private Thread mLoopRun;
	private String mLoopCommand;
	private boolean mLooping = false;
	private Button mLoopButton;
	/**
	 * Toolbar images are loaded once for the class and shared by every editor view.
	 */
	private static FImageRegistry mRegistry = FRegistryImageLoader.loadImages();
	/**
	 * Image drawn by each tab's paint-object listener for style ranges that reserve space with
	 * glyph metrics.
	 */
	private final Image mImage;
	private FileDialog mDialog;
	private MenuItem mSelctedMenu;
	private Color mStandard;
	/**
	 * Selection range as (start offset, length), recorded on mouse up and read by sendSelectedText
	 * and getStartOffset.
	 */
	private Point mSelection;
	/**
	 * True once sendSelectedText has captured the selection, so later load presses reuse it
	 * instead of capturing again; mouse down and the stop methods clear it.
	 */
	private boolean mIsSendingSelected;
	private String mSelectedText;
	private String mCommand;
	private ToolItem mHelp;
	private SashForm mSash;
	private FAutoCompletionEditor mPane;
	/**
	 * Set by textChanged and cleared by save and saveAs; Run Script offers to save first while it
	 * is set, since the interpreter reads the file on disk.
	 */
	private boolean mFileHasChanged = false;
	private Color mGRAY;
	private Color mYELLOW;
	private String mStringCommand;
	/**
	 * System yellow, taken from the application display when the class is initialised, and used to
	 * mark the PFAL line currently being sent from a selection.
	 */
	public static final Color YELLOW = ((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_YELLOW);

	/**
	 * With no saved node the view is being created for the first time, so it records which plugin
	 * and create action rebuild it and takes a default size of 460 by 600.
	 */
	public FEditorView(FControl pControl, FNode pSaved) {
		super(pControl, "Editor", pSaved, SWT.SHELL_TRIM);
		if (pSaved==null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "editor_show");
			setSize(460, 600);
		}
		// Image path is the application's "data" directory followed by images/e_forward.gif.
		mImage = new Image(((FSwtApp)FApp.App).getDisplay(),
				FApp.App.getPath("data") + "images/e_forward.gif");

		mGRAY = FColors.GRAY;
		mYELLOW = FColors.YELLOW;
		mNextEditor=1;

		// Disposing the view resets tab numbering to 0.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				mNextEditor=0;
			}
		});
	}

	/**
	 * Returns the last response text held by the control's config module.
	 */
	public String getResponse() {
		return ((FEditorControl) getControl()).getConfigModule().getResponse();
	}

	/**
	 * Clears the config module's held response.
	 */
	public void nullifyResponce() {
		((FEditorControl) getControl()).getConfigModule().clear();
	}

	@Override
	public void actionPerformed(FSwtAction pAction) {
	}

	private void addLineStylerListener(StyledText pEditor) {
		pEditor.addLineStyleListener(mStyler);
	}

	/**
	 * Creates a tab with its own undo stack, a StyledText and a CTabItem titled "Editor N", wires
	 * all listeners and selects it; the new editor also becomes mRunningStyledText, so callers
	 * that then read mTabFolder.getSelection() get this tab.
	 */
	@Override
	public void addNewTab() {
		final Stack<TextChange> tChanges = new Stack<TextChange>();
		mChanges = tChanges;
		mNum++;
		// Numbering restarts once every tab is closed, so the next tab is titled "Editor 1" again.
		if (mTabFolder.getItems().length == 0) {
			mNextEditor=1;
		}
		final String tTitle = "Editor " +mNextEditor++;
		mStyledText = new StyledText(mTabFolder, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		// Stored on the widget so that undo() finds the stack of whichever tab is selected, not
		// only of the newest one.
		mStyledText.setData("undo", tChanges);
		mRunningStyledText = mStyledText;
		mRunningStyledText.addExtendedModifyListener(new ExtendedModifyListener() {
			@Override
			public void modifyText(final ExtendedModifyEvent event) {
				// Each change stores what undo needs: start offset, length of the new text and the
				// text it replaced. Replacing "x" at offset 3 with "yz" stores (3, 2, "x"), and
				// undo later replaces the 2 characters at offset 3 with "x".
				if(!mIgnoreUndo) {
					tChanges.push(new TextChange(event.start, event.length, event.replacedText));
					// Stack is capped at UNDO_LIMIT by dropping the bottom entry, the oldest
					// change.
					if(tChanges.size() > UNDO_LIMIT) {
						tChanges.remove(0);
					}
				}
			}
		});
		// The view itself receives textChanged and textSet for this content, to mark the tab dirty
		// and recolour lines.
		mStyledText.getContent().addTextChangeListener(this);
		mStyledText.addMouseTrackListener(this);
		final CTabItem tItem = new CTabItem(mTabFolder, SWT.BORDER);
		tItem.setText(tTitle);
		tItem.setControl(mStyledText);

		if(mItems == null) {
			mItems = new ArrayList<CTabItem>();
		}
		mItems.add(tItem);
		mTabFolder.setSelection(tItem);
		// The view's own modifyText keeps mRunningStyledText pointed at the selected tab after
		// each edit.
		mStyledText.addExtendedModifyListener(this);
		mTabFolder.setSelectionBackground(((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		// Draws mImage for embedded objects, lowering it by the text ascent minus the style's
		// glyph ascent so both share a baseline.
		mStyledText.addPaintObjectListener(new PaintObjectListener() {
			@Override
			public void paintObject(PaintObjectEvent event) {
				GC gc = event.gc;
				StyleRange style = event.style;
				int x = event.x;
				int y = event.y + event.ascent - style.metrics.ascent;
				gc.drawImage(mImage, x, y);
			}
		});
		// On tab close the persisted tab list is rebuilt: every "files 0" to "files 99" property
		// is removed, then one entry per remaining tab is written at its current index. After
		// closing the middle of three tabs, the two left become "files 0" and "files 1".
		tItem.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				mItems.remove(tItem);
				((FEditorControl) getControl()).getFileList().remove(tItem) ;
					if(!getShell().isDisposed()){
						// Indices at 100 or above are not removed by the loop below.
						getConfigNode().putProperty("editors", mTabFolder.getItemCount());
						for (int i =0 ;i < 100 ;i++) {
							Object tProp = getConfigNode().getProperty("files " + i);
							if (tProp != null) {
								if (mTabFolder.getSelection() != null && !mTabFolder.getSelection().isDisposed()) {
									mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
								}
								getConfigNode().removeProperty("files " + i);
							}
						}
						// After the last tab closes, the control forgets every tab-to-file
						// mapping.
						if (mTabFolder.getItemCount()  == 0) {
							((FEditorControl) getControl()).getFileList().clear();
						}
						if (!mTabFolder.isDisposed()) {
							for (int i=0; i < mTabFolder.getItemCount() ; i++) {
								getConfigNode().putProperty("files " + i, ((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(i)));
								getConfigNode().putProperty("editors", mTabFolder.getItemCount());
								if (!mTabFolder.getItem(i).isDisposed()) {
									if (mTabFolder.getSelection() != null && !mTabFolder.getSelection().isDisposed()) {
										mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
									}
								}
							}
						}
					}
			}
		});

		mTabFolder.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
			@Override
			public void mouseDown(MouseEvent arg0) {
			}
			@Override
			public void mouseUp(MouseEvent arg0) {
			}
		});

		// Closing a tab while a send is running stops the send.
		mStyledText.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				if (mRunning) {
					stopLoading();
				}
			}
		});
		// MOD1 is Ctrl on most platforms and Command on macOS, so select all, copy and paste work
		// with the usual shortcut.
		mStyledText.setKeyBinding(SWT.MOD1 | 'a', ST.SELECT_ALL);
		mStyledText.setKeyBinding(SWT.MOD1 | 'c', ST.COPY);
		mStyledText.setKeyBinding(SWT.MOD1 | 'v', ST.PASTE);

		((StyledText)mTabFolder.getSelection().getControl()).addVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent arg0) {
				// With Ctrl held, SWT reports F as character 6 and Z as 26, their ASCII control
				// codes.
				boolean isCtrlF = arg0.stateMask == SWT.CTRL && arg0.character == 6;
				boolean isCtrlShiftSlash = arg0.stateMask == SWT.SHIFT && arg0.character == '/';
				boolean isCtrZ = arg0.stateMask == SWT.CTRL && arg0.character == 26;

				// Ctrl+F opens the find and replace panel on the selected tab and focuses its
				// search field with its text selected.
				if (isCtrlF) {
					if (mReplace.isDisposed()) {
						mReplace = new FFindReplaceView(getComposite());
					}
					mReplace.showReplace((StyledText)mTabFolder.getSelection().getControl());
					mReplace.getFindData().forceFocus();
					mReplace.getFindData().selectAll();
				}

				// Ctrl+Z undoes one step on the selected tab.
				if (isCtrZ) {
					undo();
				}
			}
		});

		// Double-click sends the caret line, mouse down handles the right-click popup, and mouse
		// up records the selection range.
		mStyledText.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				// Without a connection the dialog is shown, but the send below still runs.
				if (!isConnected()) {
					showNotConnectedDialog();
				}
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();

						int tCaret = tRunningStyledText.getCaretOffset();
						final int tPos = tRunningStyledText.getLineAtOffset(tCaret);
						// The line is highlighted only while no batch send is running.
						if (!mRunning) {
							selectLine(tPos, tRunningStyledText);
						}
						final StyledTextContent tContent = tRunningStyledText.getContent();
						/** This is the command in the current line*/
						final String tCommand = tContent.getLine(tPos);

						((FEditorControl)getControl()).setIncommingData(tCommand);
						// Empty lines are not sent.
						if (tCommand.length() == 0) {
							return;
						}
						Thread tRun = new Thread() {
							@Override
							public void run() {
							int tLoop = 0;
								// A PFAL line is sent up to mMaxRetry times until mSuccess is 1.
								// With mMaxRetry 3 and two failures before success, tLoop goes 1,
								// 2, then jumps to 3 on success and the loop ends.
								if (tCommand.toLowerCase().startsWith("$pfal") || tCommand.toLowerCase().startsWith("pfal")) {
									while (tLoop < mMaxRetry) {
										// The CRC checkbox chooses writeCrcCommand; the
										// "idEnabled" property tells the config module whether to
										// append a command ID.
										if (!mCRCMode) {
											((FEditorControl) getControl()).setResponse(((FEditorControl) getControl()).getConfigModule().writeCommand(
													getDownLink(), ((FEditorControl) getControl()).getIncommingData(),
													getConfigNode().property("idEnabled").equals("1")));
											tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry
													: ++tLoop);
										} else {
											((FEditorControl) getControl()).setResponse(
													((FEditorControl) getControl()).getConfigModule().writeCrcCommand(
													getDownLink(), ((FEditorControl) getControl()).getIncommingData(),
													getConfigNode().property("idEnabled").equals("1")));
											tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry
													: ++tLoop);
										}
									}
									// After the last attempt the line is coloured by result, and
									// the response lines, joined by contacate, are stored in the
									// show list under the line index for the hover tooltip.
									if (((FEditorControl) getControl()).getResponse().mSuccess != 1) {

										try {
											((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
												@Override
												public void run() {
													setLineColor(tPos, FEditorColors.ERROR, tRunningStyledText);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(((FEditorControl) getControl()).getResponse().mData != null) {
											final Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
											((FEditorControl) getControl()).getShowList().put(tPos, contacate(tLines).toString());
										}
									} else if (((FEditorControl) getControl()).getResponse().mSuccess == 1) {
										try {
											((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
												@Override
												public void run() {
													setLineColor(tPos, FEditorColors.SUCCESS, tRunningStyledText);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										if(((FEditorControl) getControl()).getResponse() != null) {
											final Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
											((FEditorControl) getControl()).getShowList().put(tPos, contacate(tLines).toString());
										}
									}
								} else {
									try {
										if (mCRCMode) {
											String tLine = tContent.getLine(tPos);
											String tSentCommand;
											if (tLine.startsWith("$")) {
												tSentCommand = tLine + "*" + FGpsUtil.calc_check_sum(tLine.substring(1));
											} else {
												tSentCommand = tLine + "*" + FGpsUtil.calc_check_sum(tLine);
											}
											if (!tSentCommand.endsWith("\r\n")) {
												tSentCommand += "\r\n";
											}
											selectLine(tPos, tRunningStyledText);
											getDownLink().send(tSentCommand.getBytes());
										} else {
											String tLine = tContent.getLine(tPos);
											if (!tLine.endsWith("\r\n")) {
												tLine += "\r\n";
											}
											selectLine(tPos, tRunningStyledText);
											getDownLink().send(tLine.getBytes());
										}
									} catch (IOException e) {
									}
									// Waits mDelay milliseconds after a raw send before the thread
									// ends.
									applyPause();
									try {
										((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
											@Override
											public void run() {
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						};
						tRun.start();
					}
				});
			}

			// Right-click (button 3) works out the offset under the pointer and shows the Send,
			// Loop and Run Script popup.
			@Override
			public void mouseDown(final MouseEvent pEvent) {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
						String tSelText = tRunningStyledText.getSelectionText();

						// Every mouse down forgets any captured selection, so the next send uses
						// the selection as it is now.
						mIsSendingSelected = false;
						mSelectedText = "";
						mSelection  = new Point(0, 0);
						int tOffset = 0;
						if(pEvent.button ==  3)	{
							Point tLocation = new Point(pEvent.x, pEvent.y);
							// Negative coordinates are clamped to 0 before the offset lookup.
							tLocation.x = Math.max (0, tLocation.x);
							tLocation.y = Math.max (0, tLocation.y);
							try {
								// getOffsetAtLocation throws when the point is not over a
								// character; the fallback takes the end of the text, or the
								// character at the pointer's x on the last line when the click is
								// below the text but left of its end.
								tOffset = tRunningStyledText.getOffsetAtLocation (new Point(tLocation.x, tLocation.y));
							} catch (IllegalArgumentException ex) {
								tOffset = tRunningStyledText.getCharCount();
								Point maxLocation = tRunningStyledText.getLocationAtOffset(tOffset);
								if (tLocation.y >= maxLocation.y) {
									if(tLocation.x >= maxLocation.x)	{
										tOffset = tOffset;
									} else {
										tOffset = tRunningStyledText.getOffsetAtLocation(new Point(tLocation.x, maxLocation.y));
									}
								} else {
									tOffset = tOffset;
								}
							}
							// Without a selection the caret moves to the clicked offset and that
							// line is selected, so Send or Loop then works on it; the popup is
							// only shown when no loop or send is running.
							if (tSelText.length() == 0) {
								if (!mLooping) {
									tRunningStyledText.setCaretOffset(tOffset);
									selectLine(getMousePosition(), tRunningStyledText);
									if (!mRunning) {
										showPopup();
									}
								}
							} else if(tSelText != null && !mLooping && !mRunning) {
								showPopup();
							}
						}
					}
				});
			}

			// Records the selection as (start, length) when the button is released, for
			// sendSelectedText and getStartOffset.
			@Override
			public void mouseUp(MouseEvent arg0) {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
						mSelection = tRunningStyledText.getSelectionRange();
					}
				});
			}
		});
	}

	/**
	 * Opens at most one BeanShell pane below the tab folder and applies the shared line styler to
	 * both the pane and the given editor; mStyler must already exist.
	 */
	public void addScriptPane(StyledText pEditor) {
		if (mPane != null) {
			return;
		}
		mPane = new FAutoCompletionEditor(mSash);
		mPane.addLineStylerListener(mStyler);
		addLineStylerListener(pEditor);
		mSash.layout();
	}

	/**
	 * Appends on the display thread and waits for it, so worker threads such as readConfig's can
	 * call it; a disposed editor is skipped.
	 */
	public void append(final String pString) {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (!mRunningStyledText.isDisposed()) {
					mRunningStyledText.append(pString);
				}
			}
		});
	}

	/**
	 * Sleeps the calling thread for mDelay milliseconds, which is why it is only called from
	 * worker threads; an interrupt ends the wait early without notice.
	 */
	@Override
	public void applyPause() {
		try {
			Thread.sleep(this.mDelay);
		} catch (InterruptedException tEx) {
		}
	}

	@Override
	public void applyPauseReset() {
	}

	@Override
	public void clear() {
	}

	/**
	 * Setting empty text fires textSet, which clears the stored responses and recolours the tab.
	 */
	@Override
	public void clear( StyledText pEditor) {
		pEditor.setText("");
	}

	@Override
	public void consume(IoBuffer pBytes) throws IOException {
	}

	/**
	 * Joins the response elements, each followed by the platform line separator, and also hands
	 * the result to the FCommandResponce singleton. Elements "A" and "B" on Linux give "A\nB\n".
	 */
	private String contacate(Enumeration< Object> pLines) {
		final StringBuffer tResponse = new StringBuffer();
		final String tLF = System.getProperty("line.separator");
        final FCommandResponce tCommandResponce = FCommandResponce.getInstance();

		while(pLines.hasMoreElements()) {
			tResponse.append(pLines.nextElement() + tLF);

		}
		tCommandResponce.setResponce(tResponse.toString());
		return tResponse.toString();
	}

	/**
	 * Builds the toolbar, the sash holding the tab folder, and the status bar, then reopens saved
	 * tabs; the file dialog and tab folder are created before the restore loop, which uses both.
	 */
	@Override
	protected void createContents() {
		super.createContents();
		mStyler = new FLineStyler(); // before a restored .bsh tab adds the script pane

		final Composite tComposite = getComposite();
		// Shared open dialog; setFilterPath and openFile both use it.
		mDialog = new FileDialog(getComposite().getShell(), SWT.OPEN);
		// One pixel of outer margin around the content and no extra margins.
		final GridLayout tGrid = new GridLayout();
		tGrid.marginWidth = 1;
		tGrid.marginHeight =1;
		tGrid.marginLeft = 0;
		tGrid.marginTop = 0;
		tGrid.marginRight =0;
		tGrid.marginBottom = 0;

		tComposite.setLayout(tGrid);
		GridData tGridData = new GridData();
		tGridData.horizontalAlignment =GridData.FILL;
		tGridData.grabExcessHorizontalSpace = true;
		tGridData.verticalAlignment = GridData.FILL;
		tGridData.grabExcessVerticalSpace =  true;
		tComposite.setLayoutData(tGridData);

		// Toolbaar creation
		final ToolBar tToolbar = new ToolBar(tComposite, SWT.FLAT);

		mNewTab = new ToolItem(tToolbar, SWT.PUSH);
		mNewTab.setToolTipText("Open new editor");
		mNewTab.setData("new_tab");
		mNewTab.setImage(mRegistry.getImage("new_editor"));
		mNewTab.setHotImage(mRegistry.getImage("new_editor_act"));

		mOpen = new ToolItem(tToolbar, SWT.PUSH);
		mOpen.setToolTipText("Open configuration file");
		mOpen.setImage(mRegistry.getImage("open_file"));
		mOpen.setHotImage(mRegistry.getImage("open_file_act"));

		mLoad = new ToolItem(tToolbar, SWT.PUSH);
		mLoad.setImage(mRegistry.getImage("send_config"));
		mLoad.setToolTipText("Start sending configuration");
		mLoad.setHotImage(mRegistry.getImage("send_config_act"));

		mRead = new ToolItem(tToolbar, SWT.PUSH);
		mRead.setImage(mRegistry.getImage("read_user"));
		mRead.setToolTipText("Read user configuration");
		mRead.setHotImage(mRegistry.getImage("read_user_act"));

		mReadAll = new ToolItem(tToolbar, SWT.PUSH);
		mReadAll.setToolTipText("Read current device configuration");
		mReadAll.setImage(mRegistry.getImage("read_all"));
		mReadAll.setHotImage(mRegistry.getImage("read_all_act"));

		mClear = new ToolItem(tToolbar, SWT.PUSH);
		mClear.setToolTipText("Clear the current editor");
		mClear.setImage(mRegistry.getImage("clear"));
		mClear.setHotImage(mRegistry.getImage("clear_act"));

		mSave = new ToolItem(tToolbar, SWT.PUSH);
		mSave.setToolTipText("Save current editor content");
		mSave.setImage(mRegistry.getImage("save"));
		mSave.setHotImage(mRegistry.getImage("save_act"));

		mSaveAs = new ToolItem(tToolbar, SWT.PUSH);
		mSaveAs.setToolTipText("Save current editor content as...");
		mSaveAs.setImage(mRegistry.getImage("save_as"));
		mSaveAs.setHotImage(mRegistry.getImage("save_as_act"));

		mCut = new ToolItem(tToolbar, SWT.PUSH);
		mCut.setToolTipText("Cut selection");
		mCut.setImage(mRegistry.getImage("cut"));
		mCut.setHotImage(mRegistry.getImage("cut_act"));

		mCopy = new ToolItem(tToolbar, SWT.PUSH);
		mCopy.setToolTipText("Copy selection");
		mCopy.setImage(mRegistry.getImage("copy"));
		mCopy.setHotImage(mRegistry.getImage("copy_act"));

		mPaste = new ToolItem(tToolbar, SWT.PUSH);
		mPaste.setToolTipText("Paste");
		mPaste.setImage(mRegistry.getImage("paste"));
		mPaste.setHotImage(mRegistry.getImage("paste_act"));

		mHelp = new ToolItem(tToolbar, SWT.PUSH);
		mHelp.setToolTipText("Help for BeanShell Scripting");
		mHelp.setImage(mRegistry.getImage("help_no"));
		mHelp.setHotImage(mRegistry.getImage("help_act"));

		// Marks the toolbar as gone so enableButtons1 leaves its items alone.
		tToolbar.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				tToolbar.dispose();
				mDisposed = true;
			}
		});

		// One listener serves every toolbar item and tells them apart by comparing the event
		// widget with the stored fields.
		Listener toolbarListener = new Listener() {
			@Override
			public void handleEvent(Event event)	{
				ToolItem tToolItem = (ToolItem)event.widget;
				// New tab is tested in its own if, outside the else-if chain below.
				if(tToolItem == mNewTab) {
					addNewTab();
				}
				// Help is opened through the BeanShell pane, which exists while a .bsh tab is
				// open.
				if(tToolItem == mHelp) {
					mPane.openHelp();
				} else 	if (tToolItem == mOpen) {
					if (mRunningStyledText != null && mRunningStyledText.getText() == "" &&
							!mRunningStyledText.isDisposed()) {
						if (mTabFolder.getItemCount() == 0) {
							// With no tabs left the buttons, load included, are switched back on
							// before opening.
							enableButtons1();
							openFile();
						} else {
							openFile();
						}
					} else {
						openFile();
					}
				}  else if ( tToolItem == mLoad) {
					if (isConnected()) {
						startLoading((StyledText)mTabFolder.getSelection().getControl());
					} else {
						showNotConnectedDialog();
					}
					if (mRunning) {
						mLoad.setImage(mRegistry.getImage ("stop_loading"));
						mLoad.setHotImage(mRegistry.getImage ("stop_loading_act"));
						mLoad.setToolTipText("Stop sending configuration");
						disableButtons();

					} else {
						mLoad.setImage(mRegistry.getImage ("send_config"));
						mLoad.setHotImage(mRegistry.getImage ("send_config_act"));
						mLoad.setToolTipText("Start sending configuration");
						enableButtons();
					}
				}  else if (tToolItem == mRead || tToolItem == mReadAll) {
					// Read All asks readConfig for the full device configuration, Read for the
					// user settings only.
					if (tToolItem == mReadAll) {
						mReadConfig=true;
					} else {
						mReadConfig=false;
					}
					// Each branch makes sure a tab exists and is the running editor before
					// reading.
					if (mTabFolder.getItemCount() == 0) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					} else if(mTabFolder == null) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					} else if(mTabFolder.getSelection() == null) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					}
					if (mRunningStyledText == null) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					} else if(mTabFolder == null) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					} else if(mTabFolder.getSelection() == null) {
						addNewTab();
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					}
					// Depending on the running editor's text check, a new tab is added first so
					// the read result lands in that new tab; either way a missing connection only
					// shows the dialog.
					if (mRunningStyledText.getText() != "") {
						if (isConnected()) {
							addNewTab();
							readConfig();
						} else {
							showNotConnectedDialog();
						}
					} else {
						if (isConnected()) {
							readConfig();
						} else {
							showNotConnectedDialog();
						}
					}
				} else if (tToolItem == mClear) {
					StyledText tEditor = null;
					if (mTabFolder.getSelection()!=null) {
						tEditor = (StyledText)mTabFolder.getSelection().getControl();
						// Clearing asks for confirmation first, because it has no file backup.
						boolean tClear = MessageDialog.openConfirm(getShell(),
								"Clear editor ?",
								"Do you realy want to clear the selected editor ?");
						if(tClear) {
							clear(tEditor);
						}
					}

				} else if (tToolItem == mSave) {
					StyledText tEditor = null;
					if (mTabFolder.getSelection()!=null) {
						tEditor = (StyledText)mTabFolder.getSelection().getControl();
						// save falls back to saveAs when the tab has no file yet.
						save(tEditor);
					}
				} else if (tToolItem == mSaveAs) {
					StyledText tEditor = null;
					if (mTabFolder.getSelection()!=null) {
						tEditor = (StyledText)mTabFolder.getSelection().getControl();
						saveAs(tEditor);
					}
				} else if (tToolItem == mCut) {
					doCut();
				} else if (tToolItem == mCopy) {
					doCopy();
				} else if (tToolItem == mPaste) {
					doPaste();
				}
			}
		};

		mNewTab.addListener(SWT.Selection, toolbarListener);
		mOpen.addListener(SWT.Selection, toolbarListener);
		mLoad.addListener(SWT.Selection, toolbarListener);
		mRead.addListener(SWT.Selection, toolbarListener);
		mReadAll.addListener(SWT.Selection, toolbarListener);
		mClear.addListener(SWT.Selection, toolbarListener);
		mSave.addListener(SWT.Selection, toolbarListener);
		mSaveAs.addListener(SWT.Selection, toolbarListener);
		mCut.addListener(SWT.Selection, toolbarListener);
		mCopy.addListener(SWT.Selection, toolbarListener);
		mPaste.addListener(SWT.Selection, toolbarListener);
		mHelp.addListener(SWT.Selection, toolbarListener);

		// Vertical sash: the tab folder sits on top and addScriptPane adds the BeanShell pane
		// under it.
		mSash = new SashForm(tComposite, SWT.BORDER | SWT.VERTICAL);
		GridData tData = new GridData(GridData.FILL, GridData.FILL, true, true);
		mSash.setLayoutData(tData);

		// The tabbed folder creation
		mTabFolder = new CTabFolder(mSash, SWT.CLOSE | SWT.MULTI);
		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(true);
		mTabFolder.setLayoutData(tGridData);
		mTabFolder.setSelection(0);

		// On tab switch the tab's file extension decides the script pane: a .conf file removes it,
		// a .bsh file opens it and preloads the source command. Tabs with no file mapped return
		// early.
		mTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				File tFile = (File) ((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(mTabFolder.getSelectionIndex()));
				if (tFile == null) {
					return;
				}
				final String tExtension = FFileUtils.parseFileExtention(tFile.getPath());
				if (tExtension.toLowerCase().endsWith("conf")) {
					removeScriptPane((StyledText)mTabFolder.getSelection().getControl());
					mPane = null;
				} else {
					// For C:\cfg\a.bsh on Windows the separators are turned into "/" and the pane
					// receives source("C:/cfg/a.bsh");.
					final String tSource =   "source(\"" + tFile.getPath() + "\");";
					// Replace the \ for all
					String tSoutcePath = FUtil.replace(tSource, System.getProperty("file.separator"), "/");
					if (tExtension.toLowerCase().endsWith("bsh")) {
						// The pane is created only when none is open, so the command is set only
						// at creation.
						if (mPane == null || mPane.isDisposed()) {
							addScriptPane((StyledText)mTabFolder.getSelection().getControl());
							mPane.setLineCommand(tSoutcePath);
						}
					}
				}
				mTabFolder.update();
			}
		});

		mTabFolder.setMinimizeVisible(true);
		mTabFolder.setMaximizeVisible(true);

		// Maximise, minimise and restore only change the folder state and redo the layout.
		mTabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void maximize(CTabFolderEvent event) {
				mTabFolder.setMaximized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}
			@Override
			public void minimize(CTabFolderEvent event) {
				mTabFolder.setMinimized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}
			@Override
			public void restore(CTabFolderEvent event) {
				mTabFolder.setMinimized(false);
				mTabFolder.setMaximized(false);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}
		});

		Composite tHorizontal2 = new Composite(tComposite, SWT.NONE);
		tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		tHorizontal2.setLayoutData(tData);

		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.marginTop = 3;
		tLayout.horizontalSpacing = 5;
		tLayout.verticalSpacing = 0;
		tLayout.numColumns = 2;
		tHorizontal2.setLayout(tLayout);

		// The status bar is created after the sash, so the grid places it below the editors.
		createStausBar();
		setFilterPath(FApp.App.getPath("data") +"device_configuration");
		// Reopens saved tabs: for each index below "editors", a "files i" path that still exists
		// gets a new tab, is read into it by setTabTitle(), and is mapped to that tab. Missing
		// files are skipped, so fewer tabs may come back.
		if (getConfigNode().containsPropertyName("editors")) {
			mEditors = Integer.parseInt(getConfigNode().property("editors"));
			for (int i =0;i < mEditors ; i++) {
				if (getConfigNode().containsPropertyName("files " + i)) {
					mFilePath = getConfigNode().property("files " + i);
					mFile = new File(mFilePath);
					if (mFile.exists()) {
						setFilterPath(mFilePath);
						addNewTab();
						setTabTitle();
						((FEditorControl) getControl()).getFileList().put(mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);
					}
				}
			}
		} else {
			// No saved tab list: the view starts with one empty editor.
			addNewTab();
			setFilterPath(FApp.App.getPath("data") +"device_configuration");
		}
		// The last opened file, when recorded, decides where the open dialog starts.
		mFilePath = getConfigNode().property("lastopendfile");
		if(mFilePath != null) {
			setFilterPath(mFilePath);
		}
		pack();
	}

	/**
	 * Builds the settings row and restores each setting from the config node ("checkPFAL",
	 * "editCRC" and "idEnabled" stored as "1" or "0", "retry" and "delay" as numbers), writing
	 * them back whenever the user changes them.
	 */
	private void createStausBar() {
		GridData tData = new GridData(GridData.FILL, GridData.CENTER, true, false);

		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.horizontalSpacing = 5;
		tLayout.verticalSpacing = 0;
		tLayout.numColumns = 13;

		mComposite = new Composite(getComposite(), SWT.NONE);
		mComposite.setBackground(getComposite().getBackground());
		mComposite.setLayoutData(tData);
		mComposite.setLayout(tLayout);
		mPFAL = new Button(mComposite, SWT.CHECK);
		mPFAL.setText("PFAL");
		mPFAL.setSelection(true);
		mPFAL.setToolTipText("check PFAL conformity");
		// PFAL and CRC default to checked and take the saved value when present.
		if (getConfigNode().containsPropertyName("checkPFAL")) {
			mPFAL.setSelection(getConfigNode().property("checkPFAL").equals("1"));
		}
		mPFALMode = mPFAL.getSelection();

		mCRC = new Button(mComposite, SWT.CHECK);
		mCRC.setText("CRC");
		mCRC.setSelection(true);
		mCRC.setToolTipText("Add CRC to command line");
		if (getConfigNode().containsPropertyName("editCRC")) {
			mCRC.setSelection(getConfigNode().property("editCRC").equals("1"));
		}
		mCRCMode = mCRC.getSelection();

		// When "idEnabled" is missing, "1" is saved at once, so the send paths that call equals on
		// this property find a value.
		final Button tID = new Button(mComposite, SWT.CHECK);
		tID.setText("Append Command ID");
		if (getConfigNode().containsPropertyName("idEnabled")) {
			tID.setSelection(getConfigNode().property("idEnabled").equals("1"));
		} else {
			tID.setSelection(true);
			getConfigNode().putProperty("idEnabled", "1");
		}
		tID.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent pE) {
				final boolean tSel = tID.getSelection();
				getConfigNode().putProperty("idEnabled", tSel ? "1" : "0");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent pE) {
			}

		});

		Label tLabel = new Label(mComposite, SWT.NONE);
		tLabel.setText("Retry");

		final Spinner tSpinner = new Spinner(mComposite, SWT.BORDER | SWT.BEGINNING);
		// Number of attempts per PFAL command, 1 to 5; 1 means a single attempt without retry.
		tSpinner.setMinimum(1);
		tSpinner.setMaximum(5);
		tSpinner.setToolTipText("Maximum retries on error");
		if (getConfigNode().containsPropertyName("retry")) {
			tSpinner.setSelection(Integer.parseInt(getConfigNode().property("retry")));
		} else {
			tSpinner.setSelection(1);
		}
		mMaxRetry = tSpinner.getSelection();

		Label tDelayLabel = new Label(mComposite, SWT.NONE);
		tDelayLabel.setText("Delay ");

		final Spinner tDelaySpinner = new Spinner(mComposite, SWT.BORDER);
		// The maximum is raised before the saved value is applied, so a saved delay above the
		// spinner's default maximum is not clamped.
		tDelaySpinner.setMaximum(10000000);
		if (getConfigNode().containsPropertyName("delay")) {
			tDelaySpinner.setSelection(Integer.parseInt(getConfigNode().property("delay")));
		} else {
			// Default wait is 5000 ms, adjusted in steps of 100.
			tDelaySpinner.setSelection(5000);
		}
		tDelaySpinner.setMinimum(0);
		tDelaySpinner.setIncrement(100);
		this.mDelay = tDelaySpinner.getSelection();
		tDelaySpinner.setToolTipText("Time to wait for responce");

		mLoopButton = new Button(mComposite, SWT.CHECK);
		mLoopButton.setText("Loop");

		SelectionListener tSListener = new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent tSe) {
				if (tSe.widget == tSpinner) {
					mMaxRetry = tSpinner.getSelection();
					getConfigNode().putProperty("retry", mMaxRetry);
				}
			}
		};

		tSpinner.addSelectionListener(tSListener);

		Listener tDelaySListener = new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				if (arg0.widget == tDelaySpinner) {
					mDelay = tDelaySpinner.getSelection();
					getConfigNode().putProperty("delay", mDelay);
				}
			}
		};

		tDelaySpinner.addListener(SWT.Selection, tDelaySListener);

		mCRC.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				if (arg0.widget == mCRC) {
					final boolean tSel = mCRC.getSelection();
					mCRCMode = tSel;
					getConfigNode().putProperty("editCRC", tSel ? "1" : "0");
				}
			}
		});

		// Turning PFAL checking on or off also turns CRC on or off and saves both settings.
		mPFAL.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				if (arg0.widget == mPFAL) {
					final boolean tSel = mPFAL.getSelection();
					mPFALMode = tSel;
					getConfigNode().putProperty("checkPFAL", tSel ? "1" : "0");
					mCRC.setSelection(tSel);
					mCRCMode = tSel;
					getConfigNode().putProperty("editCRC", tSel ? "1" : "0");
				}
			}
		});
		mNum = getEditorCount();
	}

	/**
	 * Disables all buttons for user interactions
	 */
	private void disableAll() {
		if (!getComposite().isDisposed()) {
			disableButtons();
			try {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						mLoad.setEnabled(false);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disables the toolbar buttons, as long as the configs loading
	 */
	private void disableButtons() {
		if (!getComposite().isDisposed()) {
			try {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						mNewTab.setEnabled(false);
						mOpen.setEnabled(false);
						mRead.setEnabled(false);
						mReadAll.setEnabled(false);
						mClear.setEnabled(false);
						mSave.setEnabled(false);
						mSaveAs.setEnabled(false);
						mCut.setEnabled(false);
						mCopy.setEnabled(false);
						mPaste.setEnabled(false);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Single mode shows only the selected tab's title.
	 */
	public void disableTabs() {
		mTabFolder.setSingle(true);
	}

	/**
	 * Cut, copy and paste first re-read the selected tab so they act on what the user sees.
	 */
	public void doCopy() {
		getRunningTab();
		mRunningStyledText.copy();
	}

	public void doCut() {
		getRunningTab();
		mRunningStyledText.cut();
	}

	public void doPaste() {
		getRunningTab();
		mRunningStyledText.paste();
	}

	/**
	 * Text sent toward the device is parsed by the config module and then passed to the up
	 * separator; an IOException is logged.
	 */
	@Override
	public void downLinkSend(String pString) {
		 	try {
		 		((FEditorControl) getControl()).getConfigModule().parseAsciiData(pString);
				((FEditorControl) getControl()).getUpSeparator().send(pString);
			} catch (IOException tEx) {
				mLogger.error("Exception occured {}", tEx);
			}
	}

	private void enableAll() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mLoad.setEnabled(true);
				if (!getComposite().isDisposed()) {
					enableButtons();
				}
			}
		});
	}

	/**
	 * Enables the toolbar buttons, when config communication is done
	 */
	private void enableButtons() {
		if (!getComposite().isDisposed()) {
			try {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						mNewTab.setEnabled(true);
						mOpen.setEnabled(true);
						mRead.setEnabled(true);
						mReadAll.setEnabled(true);
						mClear.setEnabled(true);
						mSave.setEnabled(true);
						mSaveAs.setEnabled(true);
						mCut.setEnabled(true);
						mCopy.setEnabled(true);
						mPaste.setEnabled(true);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like enableButtons but includes the load button, and does nothing once the toolbar has been
	 * disposed.
	 */
	private void enableButtons1() {
		if (!getComposite().isDisposed()) {
			try {
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed) {
							mNewTab.setEnabled(true);
							mOpen.setEnabled(true);
							mRead.setEnabled(true);
							mReadAll.setEnabled(true);
							mClear.setEnabled(true);
							mSave.setEnabled(true);
							mSaveAs.setEnabled(true);
							mCut.setEnabled(true);
							mCopy.setEnabled(true);
							mPaste.setEnabled(true);
							mLoad.setEnabled(true);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void enableTabs() {
		mTabFolder.setSingle(false);
	}

	/**
	 * Synchronized because sendSelectedText's worker thread writes the current command.
	 */
	public synchronized String getCommand() {
		return mCommand;
	}

	@Override
	public FLink getDownLink() {
		// Device connection comes from the control's link filter.
		return ((FEditorControl) getControl()).getLinkFilter().getDownLink();
	}

	@Override
	public FDataConsumer getDownParser() {
		return null;
	}

	public int getEditorCount() {
		return mEditors;
	}

	public CTabFolder getFolder() {
		return mTabFolder;
	}

	public Color getMGRAY() {
		return mGRAY;
	}

	/**
	 * Despite the name, returns the caret's line, computed on the display thread into mPos; when
	 * the editor is disposed the last mPos is returned.
	 */
	private int getMousePosition() {
		if (!mRunningStyledText.isDisposed()) {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					int tCaret = mRunningStyledText.getCaretOffset();
					mPos = mRunningStyledText.getLineAtOffset(tCaret);
				}
			});
		}
		return mPos;
	}

	public Color getMYELLOW() {
		return mYELLOW;
	}

	private void getRunningTab() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
			}
		});
	}

	/**
	 * Turns the start offset of the recorded selection into its line number, kept in mSelPos,
	 * which sendSelectedText then advances line by line.
	 */
	private int getStartOffset() {
		StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
		if (this.mSelection != null) {
			mSelPos = tRunningStyledText.getLineAtOffset(this.mSelection.x);
		}
		return mSelPos;
	}

	public String getStringCommand() {
		return mStringCommand;
	}

	/**
	 * Returns the selected tab's title with every "*" dirty marker removed, or null when no tab
	 * exists.
	 */
	public String getTabTitle() {
		if (mTabFolder.getItemCount() == 0) {
			return null;
		}
		CTabItem tItem  = mTabFolder.getSelection();
		return FUtil.replace(tItem.getText(),"*","");
	}

	public String getTermination() {
		return ((FEditorControl) getControl()).getSeparator();
	}

	@Override
	public FLink getUpLink() {
		return ((FEditorControl) getControl()).getLinkFilter().getUpLink();
	}

	/**
	 * Connected means at least one link is attached to the down link.
	 */
	private boolean isConnected() {
		if (((FEditorControl) getControl()).getLinkFilter().getDownLink().getAttachedLinks().size() > 0) {
			return true;
		}
		return false;
	}

	private synchronized void loadConfigFile() {
		final FImageRegistry tRegistry = FImageRegistry.getInstance();
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
				final StyledTextContent tContent = tRunningStyledText.getContent();
				// The current selection background is kept so finish can restore it.
				final Color tCurrentColor = tRunningStyledText.getSelectionBackground();
				mStandard = tCurrentColor;

				// An empty editor only shows an error and leaves mRunning cleared.
				if(tContent.getCharCount() != 0) {
					scannComment(tRunningStyledText);
					mRunning = true;
					mCommandCount = 0;
					mErrorCount = 0;
					mSuccessCount = 0;
					// Editing is locked only while the run is set up and is switched back on right
					// after the worker starts; the running flag and disabled buttons cover the
					// rest.
					tRunningStyledText.setEditable(false);
					((FEditorControl) getControl()).setResponse(new FCmdObject());

					mLoad.setImage(tRegistry.getImage ("stop_loading"));
					mLoad.setHotImage(tRegistry.getImage ("stop_loading_act"));
					mLoad.setToolTipText("Stop sending configuration");
					disableButtons();

					final ArrayList<String> tData = new ArrayList<String>();

					// Lines are copied here so the worker never reads the widget from its own
					// thread.
					for (int i = 0; i < tRunningStyledText.getLineCount(); i++) {
						tData.add(tContent.getLine(i));
					}
					mRun = new Thread() {
						@Override
						public void run() {

							for (int i = 0; i < tData.size(); i++) {
								int tCurrentPos = i;
								String tCmd = tData.get(tCurrentPos);
								boolean tMustWait = false;
								setStringCommand(tCmd);
								((FEditorControl) getControl()).setIncommingData(getStringCommand());

								if (tCmd.length()==0) {
									continue;
								}
								if (tCmd.equals("")) {
									continue;
								}
								if (tCmd.startsWith("//")) {
									continue;
								}
								if (tCmd.startsWith("/*")) {
									mComment = true;
									continue;
								} else if (tCmd.startsWith("*/") || tCmd.contains("*/")) {
									mComment = false;
									continue;
								}
								if (!mComment) {
									// Non-PFAL lines are written raw and coloured once the wait
									// ends; no response is read.
									if ((!getStringCommand().toLowerCase().startsWith("$pfal") && !getStringCommand().toLowerCase().startsWith("pfal")) || mComment) {
										/** The toString representation of the Command*/
										String tSendCommand = null;
										/** Tells if we must wait after the comand */
										String tSleep = null;
										selectLine(tCurrentPos, tRunningStyledText);
										mLogger.info("Command at Line " + tCurrentPos + " = " + tCmd);
										// A ";sleeptime=N" suffix is cut from the command and N
										// milliseconds replace mDelay as the wait:
										// "X;sleeptime=3000" sends "X" and waits 3000 ms. The
										// suffix must not start the line.
										if(tCmd.indexOf(";sleeptime=") > 0) {
											String tSleeptWithtimer = tCmd.substring(tCmd.indexOf(";sleeptime="), tCmd.length());
											tSleep = FUtil.replace(tSleeptWithtimer, ";sleeptime=", "");
											setStringCommand(FUtil.replace(tCmd, tCmd.substring(tCmd.indexOf(";sleeptime="), tCmd.length()), ""));
											((FEditorControl) getControl()).setIncommingData(getStringCommand());
										}	else {
											setStringCommand(tCmd);
										}
										// sendWithCrc builds the sent text from getStringCommand,
										// so the null passed here is not used.
										if (mCRCMode) {
											sendWithCrc(tSendCommand, tSleep, tCurrentPos, tRunningStyledText);
										} else {
											selectLine(tCurrentPos, tRunningStyledText);
											send(tSleep, tCurrentPos, tRunningStyledText);
										}
									} else {
										/** Tells if we must wait after the comand */
										String tSleep = null;
										// PFAL lines hand the wait to the config module through
										// setSleep: the line's sleeptime when present, otherwise
										// mDelay.
										selectLine(i, tRunningStyledText);
										if(tCmd.indexOf(";sleeptime=") > 0) {
											tMustWait = true;
											String tSleeptWithtimer = tCmd.substring(tCmd.indexOf(";sleeptime="), tCmd.length());
											tSleep = FUtil.replace(tSleeptWithtimer, ";sleeptime=", "");
											setStringCommand(FUtil.replace(tCmd, tCmd.substring(tCmd.indexOf(";sleeptime="), tCmd.length()), ""));
											((FEditorControl) getControl()).setIncommingData(getStringCommand());
											mLogger.info(tSleep);
											((FEditorControl) getControl()).getConfigModule().setSleep(Integer.valueOf(tSleep));
										}	else {
											setStringCommand(tCmd);
											((FEditorControl) getControl()).setIncommingData(getStringCommand());
											((FEditorControl) getControl()).getConfigModule().setSleep(mDelay);
										}
										int tLoop = 0;
										while (tLoop < mMaxRetry) {
											if (!mCRCMode) {
												((FEditorControl) getControl()).setResponse(((FEditorControl) getControl()).getConfigModule().writeCommand(
														getDownLink(), ((FEditorControl) getControl()).getIncommingData(),
														getConfigNode().property("idEnabled").equals("1")));
												tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry
														: ++tLoop);
											} else {
												((FEditorControl) getControl()).setResponse(((FEditorControl) getControl()).getConfigModule().writeCrcCommand(getDownLink(), ((FEditorControl) getControl()).getIncommingData(), getConfigNode().property("idEnabled").equals("1")));
												tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry
														: ++tLoop);
											}
										}
										// With a sleeptime suffix, the worker also sleeps that
										// long itself after the last attempt.
										if(tMustWait) {
											try {
												Thread.sleep(Integer.valueOf(tSleep));
											} catch (NumberFormatException tEx) {
												tEx.printStackTrace();
											} catch (InterruptedException tEx) {
												tEx.printStackTrace();
											}
										}

										// Results are coloured and counted, and response text is
										// stored under the line index for the hover tooltip.
										if (((FEditorControl) getControl()).getResponse().mSuccess != 1) {
											try {
												((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
													@Override
													public void run() {
														setLineColor(tCurrentPos, FEditorColors.ERROR, tRunningStyledText);
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
											mErrorCount++;
											if(((FEditorControl) getControl()).getResponse().mData != null) {
												Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
												((FEditorControl) getControl()).getShowList().put(tCurrentPos, contacate(tLines).toString());
											}
										} else if (((FEditorControl) getControl()).getResponse().mSuccess == 1) {
											try {
												((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
													@Override
													public void run() {
														setLineColor(tCurrentPos, FEditorColors.SUCCESS, tRunningStyledText);
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
											mSuccessCount++;
											if(((FEditorControl) getControl()).getResponse().mData != null) {
												Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
												((FEditorControl) getControl()).getShowList().put(tCurrentPos, contacate(tLines).toString());
											}
										}
									}
								}
							}
							// After the last line the buttons and the editor's selection
							// background are reset.
							finish(tRunningStyledText, tCurrentColor);
						}
					};
					mRun.start();

					tRunningStyledText.setEditable(true);
				} else {
					MessageDialog.openError(getShell(),
												"Error",
												"No configuration file loaded !");
					mRunning = false;
				}
			}
		});
	}

	/**
	 * Writes the current string command plus "\r\n", waits pSleep or mDelay milliseconds, then
	 * colours the line SUCCESS; no device reply is checked. A non-numeric pSleep throws before the
	 * colouring, so the line stays uncoloured.
	 */
	private void send(String pSleep, final int pCurrentPos, final StyledText pRunningStyledText) {
		try {
			getDownLink().send((getStringCommand()+"\r\n").getBytes());
			Thread.sleep(pSleep == null ? mDelay : Integer.valueOf(pSleep));
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					setLineColor(pCurrentPos, FEditorColors.SUCCESS, pRunningStyledText);
				}
			});
		} catch (NumberFormatException tEx) {
			tEx.printStackTrace();
		} catch (InterruptedException tEx) {
			tEx.printStackTrace();
		} catch (IOException tEx) {
			tEx.printStackTrace();
		}
	}

	/**
	 * Restores the load button to its send state, enables the toolbar, stops mRun, clears the
	 * running flag and restores the selection background saved before the run.
	 */
	private void finish(final StyledText pStyledText, final Color pColor) {
		final FImageRegistry tRegistry = FImageRegistry.getInstance();
		try {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					mLoad.setImage(tRegistry.getImage ("send_config"));
					mLoad.setHotImage(tRegistry.getImage ("send_config_act"));
					mLoad.setToolTipText("Start sending configuration");
					enableButtons();
					mRun.stop();
					mRunning = false;
					pStyledText.setSelectionBackground(pColor);
					stopLoadingConf();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends "*", the checksum of the command without a leading "$", and "\r\n", then sends,
	 * waits and colours the line like send; the pCommand argument is always replaced.
	 */
	private void sendWithCrc(String pCommand, String pSleep, final int pPos, final StyledText pRunningStyledText) {
		if (getStringCommand().startsWith("$")) {
			 pCommand = getStringCommand() + "*" + FGpsUtil.calc_check_sum(getStringCommand().substring(1));
		} else {
			 pCommand = getStringCommand() + "*" + FGpsUtil.calc_check_sum(getStringCommand());
		}
		// If command has no CR and NL then add.
		if (!pCommand.endsWith("\r\n")) {
			pCommand += "\r\n";
		}
		try {
			getDownLink().send(pCommand.getBytes());
			Thread.sleep(pSleep == null ? mDelay : Integer.valueOf(pSleep));
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					setLineColor(pPos, FEditorColors.SUCCESS, pRunningStyledText);
				}
			});
		} catch (IOException tEx1) {
			tEx1.printStackTrace();
		} catch (NumberFormatException tEx) {
			tEx.printStackTrace();
		} catch (InterruptedException tEx) {
			tEx.printStackTrace();
		}
	}

	/**
	 * Sends the caret line over and over on mLoopRun with mDelay between sends, until stopLoading
	 * or stopLoadingConf stops the thread.
	 */
	private void loopCommand() {
		final StyledTextContent tContent = mRunningStyledText.getContent();
		mLoopCommand = tContent.getLine(getMousePosition());
		mLoad.setImage(mRegistry.getImage ("stop_loading"));
		mLoad.setHotImage(mRegistry.getImage ("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		mRunning=true;
		mLooping=true;
		disableButtons();

		mLoopRun = new Thread() {
			@Override
			public void run() {
				while (true) {
					mLooping = true;
					try {
						String tSentCommand = "";
						if (mCRCMode) {
							if (mLoopCommand.startsWith("$")) {
								tSentCommand = mLoopCommand + "*" + FGpsUtil.calc_check_sum(mLoopCommand.substring(1));
							} else {
								tSentCommand =  mLoopCommand + "*" + FGpsUtil.calc_check_sum(mLoopCommand);
							}
							// If command has no CR and NL then add.
							if (!tSentCommand.endsWith("\r\n")) {
								tSentCommand += "\r\n";
							}
							getDownLink().send(tSentCommand.getBytes());
						} else {
							// Without CRC, "\r\n" is added to mLoopCommand itself, so it is only
							// appended once.
							if (!mLoopCommand.endsWith("\r\n")) {
								mLoopCommand += "\r\n";
							}
							getDownLink().send(mLoopCommand.getBytes());
						}
						if (mPFALMode && ! (tSentCommand.toUpperCase().startsWith("$PFAL")) && tSentCommand.toUpperCase().startsWith("PFAL")) {
							tSentCommand = "$" + tSentCommand;
						}
					} catch (IOException tEx1) {
						tEx1.printStackTrace();
					}
					applyPause();

				}
			}
		};
		mLoopRun.start();
	}

	/**
	 * Repeats every PFAL line of the editor outside comments while mRunning is set, writing raw
	 * without reading replies and pausing mDelay after each line.
	 */
	private void loopCommands(final StyledText pStyledText) {
		scannComment(pStyledText);
		mRunning=true;
		mLooping=true;

		mLoad.setImage(mRegistry.getImage ("stop_loading"));
		mLoad.setHotImage(mRegistry.getImage ("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		disableButtons();

		final StyledTextContent tContent = pStyledText.getContent();
		final ArrayList<String> tData = new ArrayList<String>();
		for (int i = 0; i < pStyledText.getLineCount(); i++) {
			tData.add(tContent.getLine(i));
		}

		mRun = new Thread() {
			@Override
			public void run() {
				while(mRunning) {
					for ( String tCmd : tData) {
						if (tCmd.equals("")) {
							continue;
						}
						if (tCmd.startsWith("//")) {
							continue;
						}
						if (tCmd.startsWith("/*")) {
							mComment = true;
							continue;
						} else if (tCmd.startsWith("*/")) {
							mComment = false;
							continue;
						}
						if ((tCmd.toLowerCase().startsWith("$pfal") || tCmd.toLowerCase().startsWith("pfal")) && !mComment) {
							// indexOf gives the first line with equal text, so a repeated command
							// highlights its first occurrence.
							selectLine(tData.indexOf(tCmd), pStyledText);
							try {
								if (mCRCMode) {
									String tSentCommand;
									if (tCmd.startsWith("$")) {
										tSentCommand =  tCmd + "*" + FGpsUtil.calc_check_sum(tCmd.substring(1));
									} else {
										tSentCommand = tCmd + "*" + FGpsUtil.calc_check_sum(tCmd);
									}
									if (!tSentCommand.endsWith("\r\n")) {
										tSentCommand += "\r\n";
									}
									getDownLink().send(tSentCommand.getBytes());
								} else {
									if (!tCmd.endsWith("\r\n")) {
										getDownLink().send((tCmd+"\r\n").getBytes());
									}
								}
							} catch (IOException tEx2) {
							}
							applyPause();
						}
					}
				}
			}
		};
		mRun.start();
	}

	/**
	 * After each edit, mRunningStyledText is pointed at the selected tab.
	 */
	@Override
	public void modifyText(ExtendedModifyEvent pEvent) {
		if (!mTabFolder.isDisposed()) {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (mTabFolder != null && mTabFolder.getSelection() != null && mTabFolder.getSelection().getControl()!= null) {
						mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
					}
				}
			});
		}
	}

	@Override
	public void mouseEnter(MouseEvent arg0) {
	}

	@Override
	public void mouseExit(MouseEvent arg0) {
	}

	/**
	 * Shows as tooltip the response stored for the line under the pointer; the offset is found
	 * with the same fallback as the right-click handler, and lines without a stored response get
	 * an empty tooltip.
	 */
	@Override
	public void mouseHover(MouseEvent pEvent) {
		Point tLocation = new Point(pEvent.x, pEvent.y);
		tLocation.x = Math.max (0, tLocation.x);
		tLocation.y = Math.max (0, tLocation.y);
		try {
			mOffset = mRunningStyledText.getOffsetAtLocation (new Point(tLocation.x, tLocation.y));
		} catch (IllegalArgumentException ex) {
			mOffset = mRunningStyledText.getCharCount();
			Point maxLocation = mRunningStyledText.getLocationAtOffset (mOffset);
			if (tLocation.y >= maxLocation.y) {
				if(tLocation.x >= maxLocation.x)	{
					mOffset = mOffset;
				} else {
					mOffset = mRunningStyledText.getOffsetAtLocation (new Point(tLocation.x, maxLocation.y));
				}
			} else {
				mOffset = mOffset;
			}
		}
		if (((FEditorControl) getControl()).getShowList() != null) {
			final int tLine = mRunningStyledText.getLineAtOffset(mOffset);
			if (((FEditorControl) getControl()).getShowList().get(tLine) != null) {
				final String tMessage = (String) ((FEditorControl) getControl()).getShowList().get(tLine);
				if(tMessage != null) {
					mRunningStyledText.setToolTipText(tMessage.toString());
				} else {
					mRunningStyledText.setToolTipText("No responce for commnad \r\n" + mRunningStyledText.getContent().getLine(tLine));
				}
			} else {
				mRunningStyledText.setToolTipText("");
			}
		}
	}

	/**
	 * Lets the user pick a file, puts it in a tab, records it as "files <tab index>", "editors",
	 * "path" and "lastopendfile", and maps the tab to the file. Cancelling the dialog changes
	 * nothing, and a read error shows a message and leaves the text as it was.
	 */
	@Override
	public void openFile() {
		String tResPath = "";
		if (getConfigNode().containsPropertyName("path")) {
			tResPath = getConfigNode().getProperty("path").toString();
			// The dialog starts in the directory of the saved "path": "C:\cfg\a.conf" gives
			// "C:\cfg".
			if (tResPath.lastIndexOf("\\")>1) {
				tResPath = tResPath.substring(0,tResPath.lastIndexOf("\\"));
			} else if (tResPath.lastIndexOf("/")>1) {
				tResPath = tResPath.substring(0,tResPath.lastIndexOf("/"));
			}
		} else if (getConfigNode().containsPropertyName("path")) {
			tResPath = getConfigNode().getProperty("lastopendfile").toString();
		}
		// An empty or missing directory falls back to the application's "user_app" path.
		mDialog.setFilterPath(tResPath.length() == 0 || !FFileUtils.fileExist(tResPath) ? FApp.App.getPath("user_app") : tResPath);
		mDialog.setFilterExtensions(new String[] {"*.conf", "*.txt", "*.*"});
		final String tName = mDialog.open();
		if (tName == null || tName.length() == 0) {
			return;
		}
		if (mRunningStyledText == null || mRunningStyledText.getText() != "" || mRunningStyledText.isDisposed()) {
			// Clear out the old document and create a new one
			addNewTab();
		}
		Reader tIn = null;
		FileInputStream tStream = null;
		String tTextString;
      	try {
			this.mFile =  new File(tName);
			getConfigNode().putProperty("lastopendfile", mFile.getPath());
			getConfigNode().putProperty("path", tName);
         	tStream = new FileInputStream(mFile.getPath());
         	tIn = new BufferedReader(new InputStreamReader(tStream));
         	// The file is read in blocks of 2048 characters into a buffer sized to the file
         	// length.
         	final char[] tReadBuffer = new char[2048];
         	StringBuffer tBuffer = new StringBuffer((int)mFile.length());
         	int n;
         	while ((n = tIn.read(tReadBuffer)) > 0) {
              tBuffer.append(tReadBuffer, 0, n);
         	}
	        // This is the final string we want
	   		tTextString = tBuffer.toString();
	        setTabTitle(mFile);
	        getConfigNode().putProperty("files " + mTabFolder.getSelectionIndex() , mFile.getPath());
	        getConfigNode().putProperty("editors", mTabFolder.getItemCount());
			((FEditorControl) getControl()).getFileList().put(mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);
         	} catch (IOException e) {
         		MessageDialog.openError(getShell(), "Error", "Error reading file:\n" + tName);
         		return;
			} finally {
              try {
				if (tIn != null) {
				  	tIn.close();
				}
				if (tIn != null) {
				  	tIn.close();
				}
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}
		}
         // setText fires textSet, which clears old responses and recolours the new content.
         mRunningStyledText.setText(tTextString);
	}

	/**
	 * Reads the device configuration into the running editor: on a worker thread it first requests
	 * the software version, which names the tab, then the configuration command, whose response
	 * sortResponse turns into "$PFAL,CNF.Set" lines.
	 */
	@Override
	public void readConfig() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Makes sure a running editor exists before the worker appends to it.
				if (mRunningStyledText == null)  {
					addNewTab();
					mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
				} else if(mTabFolder == null) {
					addNewTab();
					mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
				} else if(mTabFolder.getSelection() == null) {
					addNewTab();
					mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
				}
			}
		});
		final ToolTip tTip = new ToolTip(getComposite().getShell(), 64);
		// mReadConfig, set by the toolbar, chooses "$PFAL,CNF.Show" for the device setting or
		// "$PFAL,CNF.ShowUser" for the user setting.
		if (this.mReadConfig) {
			mReadType = "Device Setting";
			mReadCommand = "$PFAL,CNF.Show";
			tTip.setText("Reading current device configuration");
		} else {
			mReadType = "User Setting";
			mReadCommand = "$PFAL,CNF.ShowUser";
			tTip.setText("Reading current user configuration");
		}
		mCommandCount = 0;
		mErrorCount = 0;
		mSuccessCount = 0;

		disableAll();

		tTip.setVisible(true);
		tTip.setAutoHide(false);
		Thread tRun = new Thread() {
			@Override
			public void run() {
				FCmdObject tResponse = new FCmdObject();
				int tLoop = 0;
				String[] tCommands = {"$PFAL,msg.version.software",
										mReadCommand};
				for ( int i= 0; i < tCommands.length ; i++ ) {
					tResponse = ((FEditorControl) getControl()).getConfigModule().writeCommand(
							getDownLink(), tCommands[i], getConfigNode().property("idEnabled").equals("1"));
					tLoop = (tResponse.mSuccess == 1 ? 5 : ++tLoop);
					// When the version request fails (mSuccess 0 or -1), "request failed." is
					// appended, the buttons are restored and the configuration is not requested.
					if (i == 0) {
						if (tResponse.mSuccess == 0) {
							append("request failed." + "\r\n");
							enableAll();
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									tTip.setVisible(false);
								}
							});
							return;
						} else if (tResponse.mSuccess == -1) {
							append("request failed." + "\r\n");
							enableAll();
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									tTip.setVisible(false);
								}
							});
							return;
						} else if (tResponse.mData != null) {
							Enumeration<Object> tLines = tResponse.mData.elements();
							while(tLines.hasMoreElements()) {
								// Each version line becomes the title: its text without the first
								// character, the read type, the short local date and the time,
								// such as "<version> User Setting <date> 14:03:22 CET".
								mRevisionName = (String) tLines.nextElement();
								String tTime = FUtil.getDate("HH:mm:ss z", System.currentTimeMillis());
								Date tDate = new Date();
								String tInstance = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(tDate);
								setTabTitle(tInstance + " " + tTime);
								if (mRevisionName != null) {
									setTabTitle(mRevisionName.substring(1) + " " + mReadType + " " + tInstance + " "  + tTime);
								}
							}
						}
					} else {
						// A failed configuration request only appends a note; otherwise its lines
						// are sorted and appended.
						if (tResponse.mSuccess == 0) {
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									mRunningStyledText.append("request probably failed. Trying to proceed ..." + "\r\n");
								}
							});
						} else {
							if (tResponse.mSuccess == -1) {
								((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
									@Override
									public void run() {
										mRunningStyledText.append("request failed." + "\r\n");
									}
								});
							} else if (tResponse.mData != null) {
								sortResponse(tResponse.mData);
							}
						}
					}
				}
				((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						enableAll();
						tTip.setVisible(false);
					}
				});
			}
		};
		tRun.start();
		// These resets run as soon as the worker starts, not when it finishes.
		mRevisionName = "";
		mReadConfig = false;
	}

	/**
	 * Re-points mRunningStyledText at the selected tab; it changes no text.
	 */
	public void redo() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
			}
		});
	}

	private void removeLineStylerListener(StyledText pEditor) {
		pEditor.removeLineStyleListener(mStyler);
	}

	/**
	 * Detaches the styler from the editor, recolours it, disposes the pane and relays the sash;
	 * the caller clears mPane afterwards.
	 */
	public void removeScriptPane(StyledText pEditor) {
		if ( mPane!=null) {
			removeLineStylerListener(pEditor);
			scannComment(pEditor);
			mPane.dispose();
			mSash.layout();
		}
	}

	/**
	 * Writes the tab's text to its mapped file with println, so a line separator is added after
	 * the text, then removes the "*" from the title.
	 */
	@Override
	public void save(StyledText pEditor) {
		if (((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(mTabFolder.getSelectionIndex())) != null) {
			try {
				final PrintWriter tWriter = new PrintWriter(new BufferedWriter(
						new FileWriter((File) ((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(mTabFolder.getSelectionIndex())))));
				String tText = pEditor.getText();
				tWriter.println(tText);
				tWriter.flush();
				tWriter.close();
				setTabTitle(FUtil.replace(getTabTitle(),"*", ""));
				mFileHasChanged = false;
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}
		} else {
			saveAs(pEditor);
		}
	}

	/**
	 * Saves to a file chosen in a dialog whose default name is the tab title with ":" replaced by
	 * "_", so a title ending "14:03:22" suggests "14_03_22". The file is then recorded as "files
	 * <tab index>" and mapped to the tab.
	 */
	@Override
	public void saveAs(StyledText pEditor) {
		FileDialog tDialog = new FileDialog(getShell(), SWT.SAVE);
		tDialog.setFilterExtensions(new String[] { "*.conf", "*.txt", "*.*" });
		String tSaveString =getTabTitle();
		tSaveString= FUtil.replace(tSaveString, ":", "_");
		tDialog.setFileName(tSaveString);
		String tName = tDialog.open();

		if (tName != null) {
			mFile = new File(tName);
			try {
				final PrintWriter tWriter = new PrintWriter(new BufferedWriter(
						new FileWriter(mFile)));
				String tText = pEditor.getText();
				tWriter.println(tText);
				final String tTitel = FFileUtils.parseFileName(mFile.getPath());
				setTabTitle(FUtil.replace(tTitel, "*", ""));
				tWriter.flush();
				tWriter.close();
				mFileHasChanged = false;
				getConfigNode().putProperty("files " + mTabFolder.getSelectionIndex() , mFile.getPath());
				getConfigNode().putProperty("editors", mTabFolder.getItemCount());
			} catch (IOException tEx) {
				tEx.printStackTrace();
			}
		}
		if (tName != null && mFile != null) {
			((FEditorControl) getControl()).getFileList().put(mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);
		}
	}

	private void scannComment(StyledText pStyled) {
		StyledTextContent tContent = mRunningStyledText.getContent();
		for (int i = 0; i < mRunningStyledText.getLineCount(); i++) {
			// mPos is shared with the Runnables below; this works because syncExec waits until
			// each Runnable has run before the loop moves on.
			mPos = i;
			try {
				if (tContent.getLine(i) != null) {
					if (tContent.getLine(i).startsWith("//")) {
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.COMMENT);
							}
						});
					} else if (tContent.getLine(i).indexOf("/*")>=0) {
						mComment = true;
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.COMMENT);
							}
						});
					}  else if (tContent.getLine(i).indexOf("*/")>=0) {
						mComment = false;
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.COMMENT);
							}
						});
					}  else if (mComment) {
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.COMMENT);
							}
						});
					} else if (tContent.getLine(i).toLowerCase().startsWith("$pfal") || tContent.getLine(i).toLowerCase().startsWith("pfal")&& !mComment) {
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.PFAL);
							}
						});
					} else {
						((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.OTHERS);
							}
						});
					}
				}
			} catch (Exception tEx) {
				tEx.printStackTrace();
			}
		}
	}

	private void scannCurrentLine(final StyledText pStyledText) {
		if (!mRunningStyledText.isDisposed()) {
			((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					final StyledTextContent tContent = mRunningStyledText.getContent();
					final int tPos = mRunningStyledText.getLineAtOffset(mRunningStyledText.getCaretOffset());
					String tCommand = tContent.getLine(tPos);

					try {
						if (tCommand == null) {
							return;
						}
						if (tCommand.startsWith("//")) {
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									setLineColor(tPos, FEditorColors.COMMENT);
								}
							});
						} else if (tCommand.indexOf("/*")>=0) {
							scannComment(mRunningStyledText);
						}  else if (tCommand.indexOf("*/")>=0) {
							scannComment(mRunningStyledText);
						}  else if (((tCommand.toLowerCase().startsWith("$pfal") || tCommand.toLowerCase().startsWith("pfal")) && !mComment)) {
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									setLineColor(tPos, FEditorColors.PFAL);
								}
							});
						} else {
							((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
								@Override
								public void run() {
									setLineColor(tPos, FEditorColors.OTHERS);
								}
							});
						}
					} catch (Exception tEx) {
						tEx.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Queued with asyncExec so worker threads can call it without waiting; puts the caret at the
	 * line start and selects the line's text, excluding the line delimiter.
	 */
	private void selectLine(final int pPos, final StyledText pStyledText) {
		if (!pStyledText.isDisposed()) {
			((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					final StyledTextContent tContent = pStyledText.getContent();
					String tCommand = tContent.getLine(pPos);

					int tStart = pStyledText.getOffsetAtLine(pPos);
					int tEnd= tStart + tCommand.length();
					pStyledText.setCaretOffset(tStart);
					pStyledText.setSelection(tStart, tEnd);
				}
			});
		}
	}

	/**
	 * Sends the selected lines on mRun. The selection is captured once, shaded gray, and mSelPos
	 * starts at its first line; each line then advances mSelPos, so colours and stored responses
	 * land on the matching editor line.
	 */
	public void sendSelectedText() {
		final StyledText tEditor = (StyledText)mTabFolder.getSelection().getControl();
		mRunning = true;
		scannComment(tEditor);
		mLoad.setImage(mRegistry.getImage ("stop_loading"));
		mLoad.setHotImage(mRegistry.getImage ("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		disableButtons();
		if (!mIsSendingSelected) {
			mSelectedText = tEditor.getSelectionText();
			mSelection  = tEditor.getSelectionRange();
			mIsSendingSelected=true;
		}

		final Color tCurrentColor = tEditor.getSelectionBackground();
		tEditor.setSelectionBackground(FEditorColors.GRAY);
		setSelectionGray(mSelection, FEditorColors.GRAY, tEditor);
		getStartOffset();
		tEditor.getCaret().setVisible(true);

		mRun = new Thread() {
			@Override
			public void run() {
				String tCmd;
				// Splitting on "\n" and trimming also removes the "\r" of CRLF lines.
				String[] tString = mSelectedText.split("\n");
				for (String tCommand : tString) {
					tCmd = tCommand.trim();
					setCommand(tCmd);
					try {
						// Blank and comment lines only move mSelPos on; comment lines are also
						// shaded.
						if (tCmd.trim().length() == 0) {
							mSelPos ++;
							continue;
						} else if (tCmd.trim().equals("")) {
							mSelPos ++;
							continue;
						} else if (tCmd.startsWith("//")) {
							setLineForeBackColor(mSelPos, FEditorColors.COMMENT, tEditor);
							mSelPos ++;
							continue;
						} else if (tCmd.startsWith("/*")) {
							setLineForeBackColor(mSelPos, FEditorColors.COMMENT, tEditor);
							mSelPos ++;
							mComment = true;
							continue;
						} else if (tCmd.startsWith("*/")) {
							setLineForeBackColor(mSelPos, FEditorColors.COMMENT, tEditor);
							mSelPos ++;
							mComment = false;
							continue;
						} else if (mComment) {
							setLineForeBackColor(mSelPos, FEditorColors.COMMENT, tEditor);
							mSelPos ++;
							continue;
						}
						// PFAL lines are highlighted, scrolled into view and sent with up to
						// mMaxRetry attempts, and the config module waits mDelay for each reply.
						if ((tCmd.toLowerCase().startsWith("$pfal") || tCmd.toLowerCase().startsWith("pfal"))&& !mComment) {
							// PFAL command.
							updateScroll();
							try {
								((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
									@Override
									public void run() {
										setSelectionRange(mSelPos, YELLOW, tEditor);
									}
								});
							} catch (Exception tEx) {
								tEx.printStackTrace();
							}
							mCommandCount++;
							int tLoop = 0;
							((FEditorControl) getControl()).getConfigModule().setSleep(mDelay);
							while (tLoop < mMaxRetry) {
								if (!mCRCMode) {
									((FEditorControl) getControl()).setResponse(
											((FEditorControl) getControl()).getConfigModule().writeCommand(getDownLink(), tCmd, getConfigNode().property("idEnabled").equals("1")));
									tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry : ++tLoop);
								} else {
									((FEditorControl) getControl()).setResponse(((FEditorControl) getControl()).getConfigModule().writeCrcCommand(getDownLink(), tCmd, getConfigNode().property("idEnabled").equals("1")));
									tLoop = (((FEditorControl) getControl()).getResponse().mSuccess == 1 ? mMaxRetry : ++tLoop);
								}
							}
							// mSelPos moves on inside the queued colour update, and the response
							// is stored under mSelPos minus one.
							if ((((FEditorControl) getControl()).getResponse().mSuccess != 1)) {
								try {
									((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											setLineForeBackColor(mSelPos, FEditorColors.ERROR, tEditor);
											mSelPos ++;
										}
									});
								} catch (Exception tEx) {
									tEx.printStackTrace();
								}
								mErrorCount++;
								if(((FEditorControl) getControl()).getResponse().mData != null) {
									Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
									((FEditorControl) getControl()).getShowList().put(mSelPos-1, contacate(tLines).toString());
								}
							} else if (((FEditorControl) getControl()).getResponse().mSuccess == 1) {
								try {
									((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											setLineForeBackColor(mSelPos, FEditorColors.SUCCESS, tEditor);
											mSelPos ++;
										}
									});
								} catch (Exception tEx) {
									tEx.printStackTrace();
								}
								mSuccessCount++;
								if(((FEditorControl) getControl()).getResponse().mData != null) {
									Enumeration<Object> tLines = ((FEditorControl) getControl()).getResponse().mData.elements();
									((FEditorControl) getControl()).getShowList().put(mSelPos-1, contacate(tLines).toString());
								}
							}
						} else {
							// Other lines are written raw, with checksum and "\r\n" when CRC is
							// on, followed by an mDelay pause.
							if (mCRCMode) {
								String tSendCommand;
								if (tCmd.startsWith("$")) {
									 tSendCommand = tCmd + "*" + FGpsUtil.calc_check_sum(tCmd.substring(1));
								} else {
									 tSendCommand = tCmd + "*" + FGpsUtil.calc_check_sum(tCmd);
								}
								// If command has no CR and NL then add.
								if (!tSendCommand.endsWith("\r\n")) {
									tSendCommand += "\r\n";
								}
								getDownLink().send(tSendCommand.getBytes());
								try {
									Thread.sleep(mDelay);
								} catch (Exception e) {
								}
								try {
									((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
										@Override
										public void run() {
											((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
											mSelPos ++;
										}
									});
								} catch (Exception tEx) {
									tEx.printStackTrace();
								}
							} else {
								getDownLink().send((tCmd + "\r\n").getBytes());
								applyPause();
								try {
									((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
										@Override
										public void run() {
											if (mSelPos != -1) {
												tEditor.setCaretOffset(mSelPos);
											}
											((FSwtApp)FApp.App).getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
										}
									});
								} catch (Exception tEx) {
									tEx.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						mLogger.error("Exception occured {}", e);
					}
				}
				// After the last line the toolbar, running flag, selection background and
				// editability are restored, and mSelPos goes back to the selection's start line.
				try {
					((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							if (!isDisposed()) {
								mLoad.setImage(mRegistry.getImage ("send_config"));
								mLoad.setHotImage(mRegistry.getImage ("send_config_act"));
								mLoad.setToolTipText("Start sending configuration");
								enableButtons();
								mRun.stop();
								mRunning = false;
								tEditor.setSelectionBackground(tCurrentColor);
								tEditor.setEditable(true);
								mSelPos = getStartOffset();
							}
						}
					});
				} catch (Exception tEx) {
					tEx.printStackTrace();
				}
			}
		};
		mRun.start();
	}

	/**
	 * Used to send the file, which is currently saved in the editor
	 */
	private void sendToInterpret() {
		File tFile = (File) ((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(mTabFolder.getSelectionIndex()));
		final String tPath = FUtil.replace(tFile.getPath(), System.getProperty("file.separator"), "/");
		final String tSource =   new String("source(\"" + tPath + "\");");
		mPane.sendCommand(tSource);
	}

	public synchronized void setCommand(String pCommand) {
		mCommand = pCommand;
	}

	/**
	 * The running editor is disabled while a send runs and enabled otherwise.
	 */
	private void setEditorEnabled() {
		mRunningStyledText.setEnabled(!mRunning);
	}

	public void setFilterPath(String pFilePath) {
		if (pFilePath != null) {
			mDialog.setFilterPath(pFilePath);
		}
	}

	/**
	 * Colours the text of one line of mRunningStyledText, line delimiter excluded; the caller
	 * waits for the display thread to apply it.
	 */
	public void setLineColor(final int pPos, final Color pColor) {
     	try {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (!mRunningStyledText.isDisposed()) {
						final StyledTextContent tContent = mRunningStyledText.getContent();
						String tCommand = tContent.getLine(pPos);
						StyleRange tRange = new StyleRange();
						tRange.start = mRunningStyledText.getOffsetAtLine(pPos);
						tRange.length = tCommand.length();
						tRange.foreground = pColor;
						mRunningStyledText.setStyleRange(tRange);
					}
				}
			});
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	/**
	 * Same as above for an explicit editor; a disposed editor is skipped.
	 */
	public void setLineColor(final int pPos, final Color pColor, final StyledText pStyledText) {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				if (!pStyledText.isDisposed()) {
					StyledTextContent tContent = pStyledText.getContent();
					String tCommand = tContent.getLine(pPos);
					StyleRange tRange = new StyleRange();
					tRange.start = pStyledText.getOffsetAtLine(pPos);
					tRange.length = tCommand.length();
					tRange.foreground = pColor;

					pStyledText.setStyleRange(tRange);
				}
			}
		});
	}

	/**
	 * Queued without waiting, and also gives the line a light gray background (225, 225, 225)
	 * behind the new text colour.
	 */
	public void setLineForeBackColor(final int pPos, final Color pColor, final StyledText pEditor) {
		((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!pEditor.isDisposed()) {
					StyledTextContent tContent = pEditor.getContent();
					String tCommand = tContent.getLine(pPos);
					StyleRange tRange = new StyleRange();
					tRange.start = pEditor.getOffsetAtLine(pPos);
					tRange.length = tCommand.length();
					tRange.foreground = pColor;
					tRange.background = new Color(((FSwtApp)FApp.App).getDisplay(), 225, 225, 225);

					pEditor.setStyleRange(tRange);
				}
			}
		});
	}

	public void setMGRAY(Color mgray) {
		this.mGRAY = mgray;
	}

	public void setMYELLOW(Color myellow) {
		mYELLOW = myellow;
	}

	/**
	 * The point is a selection range as returned by getSelectionRange: x is the start offset and y
	 * the length.
	 */
	private void setSelectionGray(Point pPos, Color pColor, StyledText pEditor) {
		if (!pEditor.isDisposed()) {
			final StyleRange tRange= new StyleRange();
			tRange.start = pPos.x;
	        tRange.length = pPos.y;
			tRange.background = pColor;

			pEditor.setStyleRange(tRange);
		}
	}

	/**
	 * Moves the caret to the line start and marks the line bold on the given background.
	 */
	private void setSelectionRange(int pPos, Color pColor, StyledText pEditor) {
		if (!pEditor.isDisposed()) {
			final StyledTextContent tContent = pEditor.getContent();
			final String tCommand = tContent.getLine(pPos);
			final int currentPos = pEditor.getOffsetAtLine(pPos);

			pEditor.setCaretOffset(currentPos);
			final StyleRange tRange = new StyleRange();
			tRange.start = pEditor.getOffsetAtLine(pPos);
			tRange.length = tCommand.length();
			tRange.fontStyle = SWT.BOLD;

			tRange.background = pColor;

			pEditor.setStyleRange(tRange);
		}
	}

	public void setStringCommand(String pStringCommand) {
		mStringCommand = pStringCommand;
	}

	/**
	 * Loads the file at mFilePath into the selected tab during tab restore: the title becomes the
	 * file name, the text goes in through setText, and a .bsh file also opens the script pane.
	 * Read errors show a message box and leave the tab empty.
	 */
	private void setTabTitle() {
		String tTextString;
		mFile = new File(mFilePath);

		if (mFile.exists()) {
	        FileInputStream tStream;
			try {
				tStream = new FileInputStream(mFile.getPath());
				try {
		            Reader tIn = new BufferedReader(new InputStreamReader(tStream));
		            char[] tReadBuffer = new char[2048];
		            StringBuffer tBuffer = new StringBuffer((int)mFile.length());
					String tTitel = FFileUtils.parseFileName(mFile.getPath());
					setTabTitle (tTitel);
		            int n;
		            while ((n = tIn.read(tReadBuffer)) > 0) {
		                 tBuffer.append(tReadBuffer, 0, n);
		            }
		            tTextString = tBuffer.toString();
		            tStream.close();
				} catch (IOException tEx) {
					FMessageBox tBox = new FMessageBox(((FSwtApp)FApp.App).getMonitor(), getShell(), SWT.ICON_ERROR);
		            tBox.setMessage("Error reading file:\n" + mFilePath);
		            tBox.open();
		            return;
				}
			} catch (FileNotFoundException tEx) {
				FMessageBox tBox = new FMessageBox(((FSwtApp)FApp.App).getMonitor(), getShell(), SWT.ICON_ERROR);
	            tBox.setMessage("File not found:\n" + mFilePath);
	            tBox.open();
	            return;
			}
			StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();
			setText(tEditor, tTextString);
			final String tExtension = FFileUtils.parseFileExtention(mFile.getPath());
			if (tExtension.toLowerCase().endsWith("bsh")) {
				addScriptPane(tEditor);
			}
		}
	}

	/**
	 * Renames the selected tab to the file's name on the display thread; when mRevisionName is set
	 * and no tab exists, nothing is renamed.
	 */
	@Override
	public void setTabTitle(final File pFile) {
		try {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (mRevisionName != null) {
						if (mTabFolder.getItemCount() == 0) {
							return;
						}
					}
					CTabItem tItem = mTabFolder.getSelection();
					if (tItem != null) {
						tItem.setText(pFile.getName());
					}
				}
			});
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	/**
	 * Same as above with a given title; readConfig uses it to label read results.
	 */
	@Override
	public void setTabTitle(final String pTitle) {
		try {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (mRevisionName != null) {
						if (mTabFolder.getItemCount() == 0) {
							return;
						}
					}
					CTabItem tItem = mTabFolder.getSelection();
					if (tItem != null) {
						tItem.setText(pTitle);
					}
				}
			});
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	@Override
	public void setText(StyledText pEditor, String pString) {
		pEditor.setText(pString);
	}

	public void setTimeout() {
	}

	/**
	 * Asks if the modified file currently in the editor shall be saved.
	 * Without a file, the save as dialog is shown.
	 */
	private void showDialog() {
		final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
		boolean tRespoce;
		if (mFile != null) {
			tRespoce = MessageDialog.openQuestion(getShell(), "Save Resource",
					mFile.getName() + " has benn modified.Save changes?");
			if (tRespoce) {
				save(tRunningStyledText);
			}
		} else {
			saveAs(tRunningStyledText);

		}
	}

	/**
	 * Shows the not-connected message on the display thread and waits for it, so worker threads
	 * can call it too.
	 */
	private void showNotConnectedDialog() {
		try {
			((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(getShell(),
													"Information",
													"Editor is not connected. please check connections");
				}
			});
		} catch (Exception tEx) {
			tEx.printStackTrace();
		}
	}

	/**
	 * Builds the right-click menu (Send, Loop on the caret line, Run Script) and runs a nested
	 * event loop until the menu closes, then disposes it.
	 */
	private void showPopup() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				final StyledText tRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
				final StyledTextContent tContent = tRunningStyledText.getContent();
				String tCommand = tContent.getLine(getMousePosition());

				Menu tMenu = new Menu(getShell(), SWT.RADIO);
				mSelctedMenu = new MenuItem(tMenu, SWT.RADIO);
				mSelctedMenu.setText("Send");

				final MenuItem tLoopSimple = new MenuItem(tMenu, SWT.RADIO);
				tLoopSimple.setText("Loop \"  " + tCommand + "  \"");
				final MenuItem tScript = new MenuItem(tMenu, SWT.RADIO);
				tScript.setText("Run Script");
				SelectionListener tListener = new SelectionListener() {
					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {
					}
					@Override
					public void widgetSelected(SelectionEvent pEvent) {
						if( pEvent.widget == tLoopSimple) {
							loopCommand();
						} if( pEvent.widget == tScript) {
							if (mFileHasChanged) {
								showDialog();
							}
							sendToInterpret();
						} if( pEvent.widget == mSelctedMenu) {
							// Send goes through startLoading, which sends the selection when one
							// exists and the whole tab otherwise.
							startLoading((StyledText)mTabFolder.getSelection().getControl());
						}
					}
				};
				tLoopSimple.addSelectionListener(tListener);
				mSelctedMenu.addSelectionListener(tListener);
				tScript.addSelectionListener(tListener);
				tMenu.setVisible(true);

				while ((!tMenu.isDisposed()) && (tMenu.isVisible())) {
					if (!getDisplay().readAndDispatch()) {
						getDisplay().sleep();
					}
				}
				tMenu.dispose();
			}
		});
	}

	/**
	 * Sorts the response with FAlphaNumericComparator and turns each "$X" line into
	 * "$PFAL,CNF.Set,X", so "$ALIAS,a" becomes "$PFAL,CNF.Set,ALIAS,a". Alias lines are appended
	 * at once and the rest in one block after, so aliases come first; lines without "$" are
	 * dropped, and null or empty input does nothing.
	 */
	private void sortResponse(Vector<Object> pResponse) {
		if (pResponse == null || pResponse.size() == 0){
			return ;
		}

		List<String> tResponseData = new ArrayList<String>();
		for (Object tObject : pResponse) {
			tResponseData.add((String)tObject);
		}

		Collections.sort(tResponseData, new FAlphaNumericComparator());
		StringBuilder tBuilder = new StringBuilder();

		for (String tResponse : tResponseData) {
			if (tResponse.startsWith("$ALIAS")) {
				final String tPfal = "$PFAL,CNF.Set," + tResponse.substring(1, tResponse.length());
				this.append(tPfal + "\r\n");
			} else if (tResponse.startsWith("$")) {
				final String tPfal = "$PFAL,CNF.Set," + tResponse.substring(1, tResponse.length());
				tBuilder.append(tPfal + "\r\n");
			}
		}
		if (tBuilder.length() > 0) {
			this.append(tBuilder.toString());
		}
	}

	/**
	 * Chooses what a load press does: send the selection, keep sending a captured selection, loop
	 * the tab when Loop is checked, or send the whole tab; a press while mRunning is set stops the
	 * send.
	 */
	@Override
	public void startLoading(final StyledText pStyledText) {
		if (isConnected()) {
			if (pStyledText.getSelectionText() != "" && !mRunning) {
				sendSelectedText();
			} else if (this.mIsSendingSelected && !mRunning) {
				sendSelectedText();
			} else if (!mRunning && mLoopButton.getSelection()) {
				loopCommands(pStyledText);
			} else if (!mRunning && !mLoopButton.getSelection()) {
				loadConfigFile();
			} else {
				stopLoading();
			}
		} else {
			showNotConnectedDialog();
		}
	}

	/**
	 * Stops both worker threads, re-enables the editor, forgets the captured selection, restores
	 * the selection background and moves the caret to the start.
	 */
	@Override
	public void stopLoading() {
		mRunning = false;
		mLooping=false;
		if (mRun!=null) {
			mRun.stop();
		}
		if (mLoopRun!=null) {
			mLoopRun.stop();
		}
		setEditorEnabled();
		mIsSendingSelected=false;
		mSelectedText="";
		mRunningStyledText.setSelectionBackground(mStandard);
		mRunningStyledText.setCaretOffset(0);
	}

	/**
	 * Same as stopLoading but keeps mSelectedText and leaves the caret where it is; finish calls
	 * it when a tab send ends.
	 */
	public void stopLoadingConf() {
		mRunning = false;
		mLooping=false;
		if (mRun!=null) {
			mRun.stop();
		}
		if (mLoopRun!=null) {
			mLoopRun.stop();
		}
		setEditorEnabled();
		mIsSendingSelected=false;
		mRunningStyledText.setSelectionBackground(mStandard);
	}

	/**
	 * Any edit marks the tab dirty with one leading "*" (getTabTitle strips existing ones), drops
	 * every stored response because line numbers may have shifted, and recolours the caret line.
	 */
	@Override
	public void textChanged(TextChangedEvent pEvent) {
		mFileHasChanged = true;
		setTabTitle("*" + getTabTitle());
		mFileHasChanged = true;
		if (!((FEditorControl) getControl()).getShowList().isEmpty()) {
			((FEditorControl) getControl()).getShowList().clear();
		}
		scannCurrentLine((StyledText)pEvent.widget);
	}

	@Override
	public void textChanging(TextChangingEvent pEvent) {
	}

	/**
	 * Replacing the whole text drops the stored responses and recolours every line.
	 */
	@Override
	public void textSet(TextChangedEvent pEvent) {
		((FEditorControl) getControl()).getShowList().clear();
		scannComment((StyledText)pEvent.widget);
	}

	/**
	 * Pops the selected tab's last change and writes the old text back over the range it replaced,
	 * then puts the caret there and scrolls its line to the top. For the stored change (3, 2,
	 * "x"), the 2 characters at offset 3 become "x".
	 */
	public void undo() {
		// Undo the last action
		mRunningStyledText = (StyledText)mTabFolder.getSelection().getControl();
		final Stack<TextChange> tChanges = (Stack<TextChange>) mRunningStyledText.getData("undo");
		if(tChanges != null && !tChanges.empty()) {
			TextChange change = tChanges.pop();
			mIgnoreUndo = true;
			mRunningStyledText.replaceTextRange(change.getStart(), change.getLength(), change.getReplacedText());
			mRunningStyledText.setCaretOffset(change.getStart());
			mRunningStyledText.setTopIndex(mRunningStyledText.getLineAtOffset(change.getStart()));
			mIgnoreUndo = false;
		}
	}

	@Override
	public void updateMenu() {
	}

	/** Used to update the view scrolling do the correct offset */
	private void updateScroll() {
		((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mRunningStyledText.setTopIndex(mRunningStyledText.getLineAtOffset(mRunningStyledText.getCaretOffset()));
			}
		});
	}

	/**
	 * Text coming from the device side is passed to the down separator; any exception is logged.
	 */
	public void upLinkSend(String pString) {
		try {
			((FEditorControl) getControl()).getDownSeparator().send(pString);
		} catch (Exception tEx) {
			mLogger.error("Exception occured {}", tEx);
		}
	}

	public int getNextEditor() {
		return mNextEditor;
	}

	public void setNextEditor(int pNextEditor) {
		this.mNextEditor = pNextEditor;
	}

	/**
	 * The Observable methods keep no observers: adding and deleting do nothing, and the count and
	 * changed flag stay 0 and false.
	 */
	@Override
	public void addObserver(Observer pO) {
	}

	@Override
	public int countObservers() {
		return 0;
	}

	@Override
	public void deleteObserver(Observer pO) {
	}

	@Override
	public void deleteObservers() {
	}

	@Override
	public boolean hasChanged() {
		return false;
	}
}
