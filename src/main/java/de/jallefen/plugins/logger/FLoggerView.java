/*
 * Builds and drives a logger window that lets the user pick a log file, set filter and logging
 * options, and record into or replay that file with a tape-recorder style button bar and slider.
 * Widgets are built in createContents and createPlayer, and one shared listener routes their
 * events into setPlayerMode. setPlayerMode updates the buttons through setPlayerMenus and then
 * calls the matching FPlayer action. Settings such as the log file, filter text, option checkboxes
 * and group collapse state are stored in the config node and read back when the view is rebuilt.
 * Calls from non-UI threads go through the display's syncExec or asyncExec.
 */
package de.jallefen.plugins.logger;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FBorderView;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.ICollapsedListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class FLoggerView extends FSimpleView implements ICollapsedListener {
	/**
	 * Player mode codes kept in mPlayerMode; PLAY and FAST_FORWARD are also passed straight to
	 * FPlayer.play. A fresh instance starts with mPlayerMode at 0, which equals PLAYER_STOP.
	 */
	private static final int PLAYER_INIT = -2;
	private static final int PLAYER_DISABLED = -1;
	private static final int PLAYER_STOP = 0;
	private static final int PLAYER_PLAY = 1;
	private static final int PLAYER_RECORD = 2;
	private static final int PLAYER_PAUSE = 3;
	private static final int PLAYER_REVERSE = 4;
	private static final int PLAYER_FAST_FORWARD = 5;
	private static final int PLAYER_REWIND = 6;
	/**
	 * Shared across all views; filled once by loadImages with images keyed by name, such as "stop"
	 * or "play".
	 */
	private static FImageRegistry sRegistry;
	/**
	 * Guards loadImages so the registry is filled only once per class load, even when several
	 * views are created.
	 */
	private static boolean sImagesInitialized = false;
	FLogger mLogger = FLoggerFactory.getLogger(getClass());
	private Button mToolPlay;
	private Button mToolReverse;
	private Button mToolFastForward;
	private Button mToolRewind;
	private Button mToolRecord;
	private Button mToolPause;
	private Button mToolStop;
	private Button mToolStepBackward;
	private Button mToolStepForward;
	private Button mToolGoBegin;
	private Scale mToolSlider;
	private Button mToolGoEnd;
	private Text mLogTxt;
	/**
	 * Replays or records the log file; it receives this view so it can call back into it.
	 */
	private final FPlayer mPlayer;
	private int mPlayerMode;
	private Label mFileSize;
	private Label mLines;
	private Spinner mTimeoutSpinner;
	private boolean mFilterEnabled;
	private Button mLogFilterButton;
	/**
	 * Cached slider index; setSliderPosition only stores it, while getSliderPosition refreshes it
	 * from the widget.
	 */
	private int mSliderPosition;
	/**
	 * Filter terms parsed by setFilter; starts empty, meaning no terms.
	 */
	private String[] mFilter = new String[0];
	private Text mFilterText;
	private FCompoundGroup mPlayerGroup;
	private FCompoundGroup mFileGroup;

	/**
	 * Widgets such as mLogTxt, mFilterText and mLogFilterButton are used here, so createContents
	 * must already have run when this body starts. mPlayer is created after that point, but
	 * createContents only refers to it from listeners that fire later.
	 */
	public FLoggerView(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		setText("Logger");
		mPlayer = new FPlayer(this);
		// mPlayerMode is still 0 (STOP) here, so DISABLED differs from it and the buttons really
		// get disabled until a log file is known.
		setPlayerMode(PLAYER_DISABLED);
		Object tLogFile = getConfigNode().getProperty("logfile");
		if (tLogFile != null) {
			// Restores the last log file from config, hands it to the control, and then lets
			// setState read it back to fill the player and labels.
			mLogTxt.setText((String) tLogFile);
			((FLoggerControl) getControl()).setLogFile(new File((String) tLogFile));
			setPlayerMenus(PLAYER_INIT);
			setState();
		}
		if (getConfigNode().containsPropertyName("loggerfilter")) {
			String tLogFilter = getConfigNode().property("loggerfilter");
			mFilterText.setText(tLogFilter);
		}
		if (getConfigNode().containsPropertyName("logfilterenabled")) {
			String tLogEnabled = getConfigNode().property("logfilterenabled");
			// The toggle's state and the flag are set separately; setting the selection in code
			// does not run the Selection listener, so setFilterEnabled must be called by hand.
			mLogFilterButton.setSelection(Boolean.parseBoolean(tLogEnabled));
			setFilterEnabled(Boolean.parseBoolean(tLogEnabled));
		}
		// Only a fresh view with no saved node records which plugin and create action rebuild it,
		// so a saved layout can recreate this view.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "logger_show");
		}
		FSwtApp.SwtApp.getShell().forceFocus();
		FSwtApp.SwtApp.getShell().forceActive();
		setMinimumSize(300, 1);
		setSize(500, 400);
	}

	/**
	 * Registers each player icon by name. The flag is checked and set while holding the
	 * FBorderView class lock, so concurrent first calls add the images only once. The flag is set
	 * before the images are added, so a failing add is not retried on a later call.
	 */
	private static void loadImages() {
		synchronized (FBorderView.class) {
			if (sImagesInitialized) {
				return;
			}
			sImagesInitialized = true;
			// Icons are loaded from the images/logger folder under the application's "data" path.
			String tPath = FApp.App.getPath("data") + "images/logger/";
			sRegistry = FImageRegistry.getInstance();
			sRegistry.addImage("stop", tPath + "log_stop.png");
			sRegistry.addImage("rewind", tPath + "log_rewind.png");
			sRegistry.addImage("reverse", tPath + "log_reverse.png");
			sRegistry.addImage("stepbackward", tPath + "log_stepbackward.png");
			sRegistry.addImage("pause", tPath + "log_pause.png");
			sRegistry.addImage("stepforward", tPath + "log_stepforward.png");
			sRegistry.addImage("play", tPath + "log_play.png");
			sRegistry.addImage("fastforward", tPath + "log_fastforward.png");
			sRegistry.addImage("record", tPath + "log_record.png");
			sRegistry.addImage("gobegin", tPath + "log_gobegin.png");
			sRegistry.addImage("goend", tPath + "log_goend.png");
		}
	}

	@Override
	protected void createContents() {

		// Must run before createPlayer, which looks up the button images by name in sRegistry.
		loadImages();
		sRegistry = FImageRegistry.getInstance();
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginHeight = 3;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 0;
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.widthHint = 300;
		setLayoutData(tGridData);
		setLayout(tGridLayout);
		mFileGroup = new FCompoundGroup(this, SWT.NONE);
		mFileGroup.setText("Logging");
		mFileGroup.addListener(this);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginWidth = 3;
		tGridLayout.marginHeight = 3;
		tGridLayout.verticalSpacing = 4;
		tGridLayout.horizontalSpacing = 0;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mFileGroup.getCompositeExpanded().setLayout(tGridLayout);
		mFileGroup.getCompositeExpanded().setLayoutData(tGridData);

		// Three-column grid: label, field, button on the first row ("Log file", path text, open
		// button) and again on the second ("Filters", filter text, filter toggle).
		Composite tFilePane = new Composite(mFileGroup.getCompositeExpanded(), SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 3;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 5;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tFilePane.setLayout(tGridLayout);
		tFilePane.setLayoutData(tGridData);
		Label tLblLogFile = new Label(tFilePane, SWT.NONE);
		tLblLogFile.setText("Log file");
		mLogTxt = new Text(tFilePane, SWT.SINGLE | SWT.BORDER);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGridData.widthHint = 200;
		mLogTxt.setLayoutData(tGridData);
		Button tBtnOpen = new Button(tFilePane, SWT.PUSH);
		tBtnOpen.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/folder.png"));
		Label tLogLabel = new Label(tFilePane, SWT.NONE);
		tLogLabel.setText("Filters ");
		mFilterText = new Text(tFilePane, SWT.SINGLE | SWT.BORDER);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		mFilterText.setLayoutData(tGridData);
		mLogFilterButton = new Button(tFilePane, SWT.TOGGLE);
		mLogFilterButton.setImage(new Image(getDisplay(), FApp.App.getPath("data") + "images/filter-button_in_16_16_pas.png"));
		Composite tOptionPane = new Composite(mFileGroup.getCompositeExpanded(), SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tOptionPane.setLayout(tGridLayout);
		tOptionPane.setLayoutData(tGridData);
		Button tTimeButton = new Button(tOptionPane, SWT.CHECK);
		tTimeButton.setText("Add timestamp to the logged lines.");
		// Defaults to checked; a stored "logtime" value overrides the checkbox and is also pushed
		// to the control so both agree.
		tTimeButton.setSelection(true);
		if (getConfigNode().containsPropertyName("logtime")) {
			String tLogEnabled = getConfigNode().property("logtime");
			tTimeButton.setSelection(Boolean.parseBoolean(tLogEnabled));
			((FLoggerControl) getControl()).setLogTime(Boolean.parseBoolean(tLogEnabled));
		} else {
			tTimeButton.setSelection(true);
		}
		Button tRxTxButton = new Button(tOptionPane, SWT.CHECK);
		tRxTxButton.setText("Log RXTX.");
		if (getConfigNode().containsPropertyName("logrxtx")) {
			String tLogEnabled = getConfigNode().property("logrxtx");
			tRxTxButton.setSelection(Boolean.parseBoolean(tLogEnabled));
			((FLoggerControl) getControl()).setLogRxTx(Boolean.parseBoolean(tLogEnabled));
		} else {
			// With no stored "logrxtx" the box shows checked, but the control is not told, unlike
			// the stored case just above.
			tRxTxButton.setSelection(true);
		}

		createPlayer(this);

		// One listener serves every button plus the filter text. It picks a branch by comparing
		// the event widget to each field by identity, so a new control needs both a branch here
		// and an addListener call below.
		Listener tListener = pEvent -> {
			Widget tComp = pEvent.widget;
			if (tComp == mLogFilterButton) {
				setFilterEnabled(mLogFilterButton.getSelection());
				getConfigNode().putProperty("logfilterenabled", mLogFilterButton.getSelection());
			}
			if( tComp == tBtnOpen ) {
				openLogFile();
			}
			if (tComp == mToolPlay) {
				System.out.println("PLAY");
				// When the control is not connected, the mode is first forced to STOP. From STOP,
				// pressing play then sees was=false and will=true and switches to PLAY.
				if (!((FLoggerControl) getControl()).isConnected()) {
					setPlayerMode(PLAYER_STOP);
				}
				// Toggle buttons flip their selection before this runs, so comparing the old mode
				// (was) with the new selection (will) turns a press into a start or a stop. A PLAY
				// toggle going from selected to unselected gives STOP.
				boolean was = mPlayerMode == PLAYER_PLAY;
				boolean will = mToolPlay.getSelection();
				if (was != will) {
					setPlayerMode(will ? PLAYER_PLAY : PLAYER_STOP);
				}
			} else if (tComp == mToolReverse) {
				boolean was = mPlayerMode == PLAYER_REVERSE;
				boolean will = mToolReverse.getSelection();
				if (was != will) {
					setPlayerMode(will ? PLAYER_REVERSE : PLAYER_STOP);
				}
			} else if (tComp == mToolFastForward) {
				boolean was = mPlayerMode == PLAYER_FAST_FORWARD;
				boolean will = mToolFastForward.getSelection();
				if (was != will) {
					setPlayerMode(will ? PLAYER_FAST_FORWARD : PLAYER_STOP);
				}
			} else if (tComp == mToolRewind) {
				boolean was = mPlayerMode == PLAYER_REWIND;
				boolean will = mToolRewind.getSelection();
				if (was != will) {
					setPlayerMode(will ? PLAYER_REWIND : PLAYER_STOP);
				}
			} else if (tComp == mToolRecord) {
				// Recording needs both a chosen log file and a connected control; otherwise an
				// info box is shown and the mode drops to STOP.
				boolean tWas = mPlayerMode == PLAYER_RECORD;
				if (mPlayer.getLogFile() == null) {
					MessageDialog.openInformation(getShell(), "Information", "No Log file selected !");
					setPlayerMode(PLAYER_STOP);
					return;
				}

				if (!((FLoggerControl) getControl()).isConnected()) {
					MessageDialog.openInformation(getShell(), "Information", "Logger ist not connected!");
					setPlayerMode(PLAYER_STOP);
					return;
				}
				// When starting to record into a file that already holds bytes, the user is asked
				// whether to overwrite, append, choose another file or abort before logging
				// starts.
				if (!tWas && mPlayer.getLogFile() != null && mPlayer.getLogFile().length() > 0L && mPlayerMode != PLAYER_RECORD) {
					showFileDialog();
				}
				boolean tWill = mToolRecord.getSelection();
				((FLoggerControl) getControl()).setLogging(tWill);
				if (tWas != tWill) {
					setPlayerMode(tWill ? PLAYER_RECORD : PLAYER_STOP);
				}
			} else if (tComp == mToolStop) {
				// tWas is true for any running mode. The record toggle is set to it, but the INIT
				// mode set just after resets every toggle selection through setPlayerMenus.
				boolean tWas = mPlayerMode == PLAYER_RECORD || mPlayerMode == PLAYER_PLAY
						|| mPlayerMode == PLAYER_FAST_FORWARD || mPlayerMode == PLAYER_REVERSE
						|| mPlayerMode == PLAYER_REWIND;
				mToolRecord.setSelection(tWas);
				((FLoggerControl) getControl()).setLogging(false);
				resetValues();
				// INIT keeps the buttons enabled while stopping the player, unlike DISABLED.
				setPlayerMode(PLAYER_INIT);
			} else if (tComp == mToolPause) {
				boolean tWas = mPlayerMode == PLAYER_PAUSE;
				boolean tWill = mToolPause.getSelection();
				if (tWas != tWill) {
					setPlayerMode(tWill ? PLAYER_PAUSE : PLAYER_STOP);
				}
			} else if (tComp == mToolGoBegin) {
				goBeginn();
			} else if (tComp == mToolGoEnd) {
				goEnd();
			} else if (tComp == mToolStepBackward) {
				stepBackward();
			} else if (tComp == mToolStepForward) {
				stepForward();
			} else if (tComp == tTimeButton) {
				((FLoggerControl) getControl()).setLogTime(tTimeButton.getSelection());
				getConfigNode().putProperty("logtime", tTimeButton.getSelection());
			} else if(tComp == tRxTxButton ) {
			    ((FLoggerControl) getControl()).setLogRxTx(tRxTxButton.getSelection());
                                getConfigNode().putProperty("logrxtx", tRxTxButton.getSelection());
			} else if (tComp == mFilterText) {
				// Any text in the filter field switches filtering on, and clearing the field
				// switches it off; the text itself is saved for the next session.
				setFilterEnabled(mFilterText.getText().length() > 0);
				getConfigNode().putProperty("loggerfilter", mFilterText.getText());
			}
		};
		tBtnOpen.addListener(SWT.Selection, tListener);
		mToolPlay.addListener(SWT.Selection, tListener);
		mToolReverse.addListener(SWT.Selection, tListener);
		mToolFastForward.addListener(SWT.Selection, tListener);
		mToolRewind.addListener(SWT.Selection, tListener);
		mToolRecord.addListener(SWT.Selection, tListener);
		mToolStepBackward.addListener(SWT.Selection, tListener);
		mToolStepForward.addListener(SWT.Selection, tListener);
		mToolPause.addListener(SWT.Selection, tListener);
		mToolSlider.addListener(SWT.Selection, tListener);
		mToolStop.addListener(SWT.Selection, tListener);
		tTimeButton.addListener(SWT.Selection, tListener);
		mToolGoBegin.addListener(SWT.Selection, tListener);
		mToolGoEnd.addListener(SWT.Selection, tListener);
		tRxTxButton.addListener( SWT.Selection, tListener );
		mLogFilterButton.addListener(SWT.Selection, tListener);
		// The filter text reacts to Modify rather than Selection, so every keystroke updates the
		// enabled flag and the stored "loggerfilter" value.
		mFilterText.addListener(SWT.Modify, tListener);
		pack();
		// "1" means collapsed; the value is written by collapsed and expanded.
		mFileGroup.setCollapsed(getConfigNode().property("filegroup:collapsed").equals("1"));
		forceActive();
	}

	/**
	 * Runs on the display thread and waits for it; puts the slider and the cached position back to
	 * 0.
	 */
	private void resetValues() {
		((FSwtApp) FApp.App).getDisplay().syncExec(() -> {
			mToolSlider.setSelection(0);
			setSliderPosition(0);
		});
	}

	private void goToSliderPositon() {
		mPlayer.getTransactionLine(mToolSlider.getSelection());
		setSliderPosition(mToolSlider.getSelection() - 1);
	}

	/**
	 * Queued on the display thread; the slider maximum is the line count set by setState or
	 * setPlayerMode, so this requests the last line.
	 */
	private void goEnd() {

		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				mPlayer.getTransactionLine(mToolSlider.getMaximum());
				setSliderPosition(mToolSlider.getMaximum());
				mToolSlider.setSelection(mToolSlider.getMaximum());
			}
		});
	}

	/**
	 * Lines are requested from 1 while the slider uses 0, so the first line sits at slider 0.
	 */
	private void goBeginn() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				mPlayer.getTransactionLine(1);
				mToolSlider.setSelection(0);
				setSliderPosition(0);
			}
		});
	}

	private void stepForward() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				mPlayer.getTransactionLine(mToolSlider.getSelection() + 1);
				mToolSlider.setSelection(mToolSlider.getSelection() + 1);
				setSliderPosition(mToolSlider.getSelection() + 1);
			}
		});
	}

	private void stepBackward() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				mPlayer.getTransactionLine(mToolSlider.getSelection() - 1);
				mToolSlider.setSelection(mToolSlider.getSelection() - 1);
				setSliderPosition(mToolSlider.getSelection() - 1);
			}
		});
	}

	/**
	 * Requests every line from the current selection down to 1 on the display thread, sleeping 10
	 * ms between each. For example, selection 300 spends at least 3 seconds in sleeps, and the
	 * slider itself is not moved.
	 */
	private void rewind() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				for (int i = mToolSlider.getSelection(); i > 0; i--) {
					mPlayer.getTransactionLine(i);
					try {
						Thread.sleep(10);
					} catch (InterruptedException tEx) {
						tEx.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds the player section: a nine-button row, a slider row with go-to-begin and go-to-end
	 * buttons, a delay spinner, and a status row for file size and line count.
	 */
	private void createPlayer(Composite pParent) {
		mPlayerGroup = new FCompoundGroup(pParent, SWT.NONE);
		mPlayerGroup.setText("Player");
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginWidth = 3;
		tGridLayout.marginHeight = 3;
		tGridLayout.verticalSpacing = 4;
		tGridLayout.horizontalSpacing = 0;
		// The same GridLayout object is set on the view and on the player group's inner composite,
		// replacing the view layout set in createContents.
		setLayout(tGridLayout);
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mPlayerGroup.getCompositeExpanded().setLayout(tGridLayout);
		mPlayerGroup.getCompositeExpanded().setLayoutData(tGridData);

		Composite tPlayerPane = new Composite(mPlayerGroup.getCompositeExpanded(), SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 9;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tPlayerPane.setLayout(tGridLayout);
		tPlayerPane.setLayoutData(tGridData);
		// All nine buttons share one GridData instance, so each fills its cell in the nine-column
		// row.
		mToolStop = new Button(tPlayerPane, SWT.PUSH | SWT.NO_BACKGROUND);
		mToolStop.setImage(sRegistry.getImage("stop"));
		mToolStop.setToolTipText("stop");
		mToolStop.setLayoutData(tGridData);
		mToolRewind = new Button(tPlayerPane, SWT.TOGGLE | SWT.NO_BACKGROUND);
		mToolRewind.setImage(sRegistry.getImage("rewind"));
		mToolRewind.setToolTipText("rewind");
		mToolRewind.setLayoutData(tGridData);

		mToolReverse = new Button(tPlayerPane, SWT.TOGGLE);
		mToolReverse.setImage(sRegistry.getImage("reverse"));
		mToolReverse.setToolTipText("reverse");
		mToolReverse.setLayoutData(tGridData);
		mToolStepBackward = new Button(tPlayerPane, SWT.PUSH);
		mToolStepBackward.setImage(sRegistry.getImage("stepbackward"));
		mToolStepBackward.setToolTipText("step backward");
		mToolStepBackward.setLayoutData(tGridData);
		mToolPause = new Button(tPlayerPane, SWT.TOGGLE);
		mToolPause.setImage(sRegistry.getImage("pause"));
		mToolPause.setToolTipText("pause");
		mToolPause.setLayoutData(tGridData);

		mToolStepForward = new Button(tPlayerPane, SWT.PUSH);
		mToolStepForward.setImage(sRegistry.getImage("stepforward"));
		mToolStepForward.setToolTipText("step foreward");
		mToolStepForward.setLayoutData(tGridData);
		mToolPlay = new Button(tPlayerPane, SWT.TOGGLE);
		mToolPlay.setImage(sRegistry.getImage("play"));
		mToolPlay.setToolTipText("play");
		mToolPlay.setLayoutData(tGridData);

		mToolFastForward = new Button(tPlayerPane, SWT.TOGGLE);
		mToolFastForward.setImage(sRegistry.getImage("fastforward"));
		mToolFastForward.setToolTipText("fast forward");
		mToolFastForward.setLayoutData(tGridData);

		mToolRecord = new Button(tPlayerPane, SWT.TOGGLE);
		mToolRecord.setImage(sRegistry.getImage("record"));
		mToolRecord.setToolTipText("record");
		mToolRecord.setLayoutData(tGridData);

		Composite tSliderPane = new Composite(mPlayerGroup.getCompositeExpanded(), SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 3;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tSliderPane.setLayout(tGridLayout);
		tSliderPane.setLayoutData(tGridData);
		mToolGoBegin = new Button(tSliderPane, SWT.PUSH);
		mToolGoBegin.setImage(sRegistry.getImage("gobegin"));
		mToolGoBegin.setToolTipText("go to beging");
		// The scale's maximum is later set to the log file's line count, so a slider value is a
		// line index.
		mToolSlider = new Scale(tSliderPane, SWT.HORIZONTAL);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGridData.heightHint = 40;
		mToolSlider.setLayoutData(tGridData);
		mToolSlider.setIncrement(10);
		mToolSlider.setPageIncrement(10);
		setSliderPosition(0);
		mToolGoEnd = new Button(tSliderPane, SWT.PUSH);
		mToolGoEnd.setImage(sRegistry.getImage("goend"));
		mToolGoEnd.setToolTipText("go to end");
		Composite tSpinnerPane = new Composite(mPlayerGroup.getCompositeExpanded(), SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 5;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tSpinnerPane.setLayout(tGridLayout);
		tSpinnerPane.setLayoutData(tGridData);
		// Delay range 100 to 10000 in steps of 100, starting at 1000. The player only gets the
		// value when the user changes the spinner.
		mTimeoutSpinner = new Spinner(tSpinnerPane, SWT.NONE);
		mTimeoutSpinner.setMinimum(100);
		mTimeoutSpinner.setMaximum(10000);
		mTimeoutSpinner.setSelection(1000);
		mTimeoutSpinner.setIncrement(100);
		Listener tMouse = new Listener() {
			@Override
			public void handleEvent(Event pEvent) {
				Widget tComp = pEvent.widget;
				// Pressing or releasing the mouse on the slider stops any playback and jumps to
				// the line under the slider, so dragging never competes with a running player.
				if (tComp == mToolSlider) {
					setPlayerMode(PLAYER_STOP);
					mPlayer.stop();
					goToSliderPositon();
				}
			}
		};
		mToolSlider.addListener(SWT.MouseDown, tMouse);
		mToolSlider.addListener(SWT.MouseUp, tMouse);

		mTimeoutSpinner.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent pE) {
			}

			@Override
			public void widgetSelected(SelectionEvent pE) {
				mPlayer.setDelay(mTimeoutSpinner.getSelection());
			}

		});
		Label tTimeOutLabel = new Label(tSpinnerPane, SWT.NONE);
		tTimeOutLabel.setText("Delay between lines");
		// Created on the view itself rather than inside the player group, so the size and line
		// labels sit outside the collapsible section.
		Composite tLabelPane = new Composite(this, SWT.BORDER);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 4;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 0;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tLabelPane.setLayout(tGridLayout);
		tLabelPane.setLayoutData(tGridData);
		Label tFileSize = new Label(tLabelPane, SWT.NONE);
		tFileSize.setText("File Size: ");
		mFileSize = new Label(tLabelPane, SWT.NONE);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		tGridData.widthHint = 100;
		mFileSize.setLayoutData(tGridData);
		Label tLines = new Label(tLabelPane, SWT.NONE);
		tLines.setText("Number of Lines: ");
		mLines = new Label(tLabelPane, SWT.NONE);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		tGridData.widthHint = 30;
		mLines.setLayoutData(tGridData);
		mPlayerGroup.addListener(this);
		// Restores the collapse state saved by collapsed and expanded under "player:collapsed".
		mPlayerGroup.setCollapsed(getConfigNode().property("player:collapsed").equals("1"));
	}

	/**
	 * Safe to call from any thread: the label update is queued on the display thread and skipped
	 * if the view has been disposed by then. The line count comes from re-counting the whole file.
	 */
	public void updateLoggedLines() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				if (isDisposed()) {
					return;
				}
				mLines.setText(String.valueOf(mPlayer.countLine(mPlayer.getLogFile())));
				mFileSize.setText(mPlayer.getLogFile().length() + " bytes");
			}
		});
	}

	/**
	 * Sets toggle selections so only the button for pMode looks pressed, then enables controls by
	 * mode. Only DISABLED turns everything off. During PLAY or FAST_FORWARD, stepping and record
	 * are off; during RECORD, the slider and go buttons are off. Runs synchronously on the display
	 * thread.
	 */
	public void setPlayerMenus(final int pMode) {
		final boolean tEnabled = pMode != PLAYER_DISABLED;
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mToolPlay.setSelection(pMode == PLAYER_PLAY);
				mToolFastForward.setSelection(pMode == PLAYER_FAST_FORWARD);
				mToolReverse.setSelection(pMode == PLAYER_REVERSE);
				mToolRewind.setSelection(pMode == PLAYER_REWIND);
				mToolPause.setSelection(pMode == PLAYER_PAUSE);
				mToolRecord.setSelection(pMode == PLAYER_RECORD);
				mToolPause.setEnabled(tEnabled);
				mToolPlay.setEnabled(tEnabled && pMode != PLAYER_FAST_FORWARD);
				mToolRecord.setEnabled(tEnabled && pMode != PLAYER_PLAY && pMode != PLAYER_FAST_FORWARD);
				mToolReverse.setEnabled(tEnabled && pMode != PLAYER_PLAY && pMode != PLAYER_FAST_FORWARD);
				mToolFastForward.setEnabled(tEnabled && pMode != PLAYER_PLAY);
				mToolRewind.setEnabled(tEnabled && pMode != PLAYER_PLAY && pMode != PLAYER_FAST_FORWARD);
				// && binds tighter than ||, so stop is enabled for any enabled mode except STOP,
				// and always for RECORD. For example, INIT gives true and STOP gives false.
				mToolStop.setEnabled(tEnabled && pMode != PLAYER_STOP || pMode == PLAYER_RECORD);
				mToolStepBackward.setEnabled(tEnabled && pMode != PLAYER_PLAY && pMode != PLAYER_FAST_FORWARD);
				mToolStepForward.setEnabled(tEnabled && pMode != PLAYER_PLAY && pMode != PLAYER_FAST_FORWARD);
				mToolGoBegin.setEnabled(tEnabled && pMode != PLAYER_RECORD);
				mToolSlider.setEnabled(tEnabled && pMode != PLAYER_RECORD);
				mToolGoEnd.setEnabled(tEnabled && pMode != PLAYER_RECORD);
				// These two lines run last, so rewind and reverse always end disabled, whatever
				// the mode-based lines above set.
				mToolRewind.setEnabled(false);
				mToolReverse.setEnabled(false);
			}
		});
	}

	/**
	 * Repeating the current mode does nothing, except PLAY, which is re-run so pressing play again
	 * recounts the lines and restarts playback. Buttons are updated before the player acts.
	 */
	private void setPlayerMode(int mode) {
		if (mode == mPlayerMode && mode != PLAYER_PLAY) {
			return;
		}

		mPlayerMode = mode;
		setPlayerMenus(mPlayerMode);
		switch (mPlayerMode) {
			case PLAYER_INIT:
			case PLAYER_DISABLED:
			case PLAYER_STOP:
				mPlayer.stop();
				break;
			case PLAYER_PLAY:
				// The slider range is refreshed from the current line count before playing,
				// because recording may have grown the file.
				mToolSlider.setMaximum(mPlayer.countLine(mPlayer.getLogFile()));
				mPlayer.play(PLAYER_PLAY);
				break;
			case PLAYER_RECORD:
				mPlayer.record();
				break;
			case PLAYER_PAUSE:
				mPlayer.pause();
				break;
			case PLAYER_FAST_FORWARD:
				mToolSlider.setMaximum(mPlayer.countLine(mPlayer.getLogFile()));
				mPlayer.play(PLAYER_FAST_FORWARD);
				break;
			case PLAYER_REWIND:
				rewind();
				break;

			default:
				break;
		}
	}

	/**
	 * Button indexes from showQuestion: 0 overwrite, 1 append, 2 choose another file, 3 abort.
	 * showQuestion also returns 3 when it cannot show the dialog.
	 */
	private void showFileDialog() {
		int tResponse = showQuestion("The File " + mPlayer.getLogFile().getPath() + " is not empyty.");
		if (tResponse == 0) {
			File tFile = new File(mPlayer.getLogFile().getPath());
			try {
				((FLoggerControl) getControl()).setWriter(new FileWriter(tFile.getPath()));
				mPlayer.setLogFile(tFile);
				mToolSlider.setMaximum(mPlayer.countLine(tFile));
				mFileSize.setText(tFile.length() + " bytes");
				mLines.setText(String.valueOf(mPlayer.countLine(tFile)));
				((FLoggerControl) getControl()).setAppend(true);
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Override",
						"Error occured while overriding \n" + tFile.getPath());
			}
		} else if (tResponse == 1) {
			((FLoggerControl) getControl()).setAppend(true);
		} else if (tResponse == 2) {
			// Opens the file chooser and clears the record toggle; the new file is applied later,
			// on the display thread.
			openLogFile();
			mToolRecord.setSelection(false);
		} else if (tResponse == 3) {
			System.out.println("XXXXXXXXXXXXXXX");
			setPlayerMode(PLAYER_STOP);
			mToolRecord.setSelection(false);
		}
	}

	/**
	 * Starts at 3 (Abort), so a disposed view or an exception while showing the dialog is treated
	 * as abort. Otherwise it returns the index of the button pressed.
	 */
	private int showQuestion(final String pMessage) {

		int tResponse = 3;
		try {
			if (!isDisposed()) {
				String[] tButtons = { "Overwrite", "Append", "Other", "Abort" };
				MessageDialog tDialog = new MessageDialog(getShell(), "Question", null, pMessage, MessageDialog.QUESTION, tButtons, 0);
				tResponse = tDialog.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tResponse;
	}

	/**
	 * The chooser starts in the folder of the last chosen path. "C:\logs\a.log" is cut at the last
	 * backslash to "C:\logs", and "/var/log/a.log" at the last slash to "/var/log". A separator at
	 * index 0 or 1 is not cut.
	 */
	public void openLogFile() {
		String tResPath = "";
		if (getConfigNode().containsPropertyName("path")) {
			tResPath = getConfigNode().getProperty("path").toString();
			if (tResPath.lastIndexOf("\\") > 1) {
				tResPath = tResPath.substring(0, tResPath.lastIndexOf("\\"));
			} else if (tResPath.lastIndexOf("/") > 1) {
				tResPath = tResPath.substring(0, tResPath.lastIndexOf("/"));
			}
		}
		// A SAVE dialog, so the user can also name a file that does not exist yet.
		FileDialog tDialog = new FileDialog(getShell(), SWT.SAVE);
		tDialog.setFilterExtensions(new String[] { "*.log", "*.txt", "*.*" });
		// Falls back to the application's "user_app" path when no folder is stored or the stored
		// folder does not exist.
		tDialog.setFilterPath(tResPath.length() == 0 ||
				!FFileUtils.fileExist(tResPath) ? FApp.App.getPath("user_app") : tResPath);
		final String tName = tDialog.open();
		// null or empty means the dialog was cancelled, so nothing changes.
		if (tName == null || tName.length() == 0) {
			return;
		}
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				((FLoggerControl) getControl()).setAppend(true);
				File tFile = new File(tName);
				getConfigNode().putProperty("path", tName);
				((FLoggerControl) getControl()).setLogFile(tFile);
				setState();
			}
		});
	}

	/**
	 * The control holds the current log file, and this copies it into the player, slider range,
	 * labels, text field and config, then resets the mode to STOP. With no file set on the
	 * control, nothing changes.
	 */
	private void setState() {
		File tLogFile = ((FLoggerControl) getControl()).getLogFile();
		if (tLogFile != null) {
			mPlayer.setLogFile(tLogFile);
			mToolSlider.setMaximum(mPlayer.countLine(tLogFile));
			mFileSize.setText(tLogFile.length() + " bytes");
			mLines.setText(String.valueOf(mPlayer.countLine(tLogFile)));
			mLogTxt.setText(tLogFile.getPath());
			getConfigNode().putProperty("logfile", tLogFile.getPath());
			setPlayerMode(PLAYER_STOP);
			setSliderPosition(0);
		}
	}

	public FLink getDownLink() {
		return ((FLoggerControl) getControl()).getDownLink();
	}

	public FLink getUpLink() {
		return ((FLoggerControl) getControl()).getUpLink();
	}

	/**
	 * Resets the control's values and then redraws this view.
	 */
	@Override
	public void clear() {
		((FLoggerControl) getControl()).resetValues();
		update();
	}

	public boolean isFilterEnabled() {
		return mFilterEnabled;
	}

	/**
	 * Stores the flag and swaps the toggle's icon between its active and passive images.
	 */
	public void setFilterEnabled(boolean pFilterEnabled) {
		mFilterEnabled = pFilterEnabled;
		if (pFilterEnabled) {
			mLogFilterButton.setImage(new Image(getDisplay(), FApp.App.getPath("data")
					+ "images/filter-button_in_act.png"));
		} else {
			mLogFilterButton.setImage(new Image(getDisplay(), FApp.App.getPath("data")
					+ "images/filter-button_in_pas.png"));

		}
	}

	/**
	 * Queues a re-parse of the filter text on the display thread, then returns at once. The
	 * returned array is the one parsed on an earlier call, so the current text takes effect from a
	 * later call.
	 */
	public String[] getFilter() {

		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			public void run() {
				setFilter(mFilterText.getText());
			}
		});
		return mFilter;
	}

	/**
	 * Blank or whitespace-only text clears the filter to an empty array.
	 */
	public void setFilter(String pFilterText) {
		if (pFilterText.trim().equals("")) {
			mFilter = new String[]{};

		} else {
			Vector<String> tVec = new Vector<>();
			// StringTokenizer treats each '|' as a delimiter and skips empty tokens, so "foo ||
			// bar" and "foo|bar" both give ["foo", "bar"].
			StringTokenizer tTokenizer = new StringTokenizer(pFilterText, "||");
			while (tTokenizer.hasMoreTokens()) {
				tVec.add(tTokenizer.nextToken().trim());
			}
			tVec.trimToSize();
			mFilter = tVec.toArray(new String[0]);
		}

	}

	/**
	 * Moves the slider on the display thread and waits, so a non-UI caller can set the position.
	 * The cached mSliderPosition is left unchanged.
	 */
	public void setScalPosition(final int pReadPos) {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mToolSlider.setSelection(pReadPos);
			}
		});
	}

	/**
	 * Reads the slider on the display thread, waits for it, and overwrites the cached value, so a
	 * value stored earlier by setSliderPosition is replaced by the widget's selection.
	 */
	public int getSliderPosition() {

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				mSliderPosition = mToolSlider.getSelection();
			}
		});
		return mSliderPosition;
	}

	public void setSliderPosition(final int pSliderPosition) {
		mSliderPosition = pSliderPosition;
	}

	@Override
	public void collapsed(FCompoundGroup pGroup) {
		if (pGroup.equals(mPlayerGroup)) {
			getConfigNode().putProperty("player:collapsed", "1");
		} else if (pGroup.equals(mFileGroup)) {
			getConfigNode().putProperty("filegroup:collapsed", "1");
		}
	}

	@Override
	public void expanded(FCompoundGroup pGroup) {
		if (pGroup.equals(mPlayerGroup)) {
			getConfigNode().putProperty("player:collapsed", "0");
		} else if (pGroup.equals(mFileGroup)) {
			getConfigNode().putProperty("filegroup:collapsed", "0");
		}
	}
}
