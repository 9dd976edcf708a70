/*
 * Builds a small window for downloading or clearing a device's history and mirrors each
 * operation's progress in the widgets. createContents lays out the options, timespan buttons,
 * format radios, a hidden progress bar and the Cancel/Download/Clear row, then routes every
 * selection through one shared listener. startDownload and startClear check the connection and
 * then hand the work to the FHistoryControl returned by getControl(). The cb* methods and the
 * progress setters update the widgets afterwards through Display.asyncExec or syncExec, so they
 * can be called from outside the UI thread. Which buttons are enabled is held as a bit mask of
 * sDownload, sClear and sCancel.
 */
package de.jallefen.plugins.history;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.util.FUtil;
import de.jallefen.view.widgets.FSimpleView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class FHistoryView extends FSimpleView {
	/**
	 * Save-dialog filter lists: the first entry is the suggested type and "*.*" always allows any
	 * file; startDownload picks one list from the chosen format.
	 */
	private static final String[] sDownloadFileFilter = { "*.txt", "*.*" };
	private static final String[] sDownloadFileFilterBin = { ".bin", "*.*" };
	private static final String[] sDownloadFileFilterKml = { ".kml", "*.*" };
	/**
	 * Bit flags combined into the mask that enableButton reads; for example sDownload | sClear is
	 * 3 and leaves Cancel disabled.
	 */
	private static final int sDownload = 0x01;
	private static final int sClear = 0x02;
	private static final int sCancel = 0x04;
	private ProgressBar mProgress;
	private Composite mProgressComp;
	private Button mBtnClear;
	private Button mBtnCancel;
	private Button mBtnDownload;
	private Button mBtnSave;
	private Button mBtnAll;
	private Button mBtnFrom;
	private Button mBtnTo;
	/**
	 * Format chosen with the radio buttons; it is read only in startDownload, to pick the
	 * save-file filter.
	 */
	private EDownloadFormat mDownloadType;

	public FHistoryView(FControl pControl, FNode pSaved) {
		super(pControl, pSaved, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		setText("History download");
		// Matches the "Binary -> Convet" radio that createContents preselects, so the field and
		// the UI agree before any click.
		setDownloadType(EDownloadFormat.BIN_CONVERT);
		// Only a new view (no saved node) has the plugin name and the "history_show" entry written
		// to its config node; a restored view keeps what was saved.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin",
					pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "history_show");
		}
		forceFocus();
		forceActive();
	}

	public void createContents() {
		GridData tFillGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		GridData tLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		tLabelGridData.horizontalIndent = 14;
		GridLayout tGridLayout = new GridLayout(1, false);
		tGridLayout.numColumns = 1;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 0;

		setLayout(tGridLayout);
		setLayoutData(tFillGridData);

		mBtnSave = new Button(this, SWT.CHECK);
		mBtnSave.setText("Save converted data");
		mBtnSave.setSelection(true);
		mBtnAll = new Button(this, SWT.CHECK);
		mBtnAll.setText("Download all");
		mBtnAll.setSelection(true);

		Composite tTimespanArea = new Composite(this, SWT.NONE);
		tGridLayout = new GridLayout(2, false);
		tGridLayout.marginWidth = 0;
		tGridLayout.verticalSpacing = 0;
		tTimespanArea.setLayout(tGridLayout);
		tTimespanArea.setLayoutData(tFillGridData);
		// The timespan row starts hidden because "Download all" starts checked; the listener shows
		// it when that box is cleared.
		setGridDataVisible(tTimespanArea, false);
		GridData tButtonGridData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		tButtonGridData.horizontalIndent = 10;
		Label tLblFrom = new Label(tTimespanArea, SWT.FLAT);
		tLblFrom.setText("Start");
		tLblFrom.setLayoutData(tLabelGridData);
		mBtnFrom = new Button(tTimespanArea, SWT.NONE);
		mBtnFrom.setText("...");
		mBtnFrom.setLayoutData(tButtonGridData);

		Label tLblTo = new Label(tTimespanArea, SWT.FLAT);
		tLblTo.setText("Stop");
		tLblTo.setLayoutData(tLabelGridData);
		mBtnTo = new Button(tTimespanArea, SWT.PUSH);
		mBtnTo.setText("...");
		mBtnTo.setLayoutData(tButtonGridData);

		// A DateTime starts at the current date and time, so these widgets only supply the text
		// that the Start and Stop buttons show at first.
		Shell tDialog = new Shell(this, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		DateTime tCalendar = new DateTime(tDialog, SWT.BORDER | SWT.CALENDAR);
		DateTime tTime = new DateTime(tDialog, SWT.TIME | SWT.LONG);
		// SWT DateTime months are zero-based, hence the +1; no field is zero-padded, so a minute
		// of 7 shows as "7". showCalendarDialog writes the same format, and startDownload sends
		// this text on as the timespan.
		mBtnFrom.setText(tCalendar.getDay() + "." + (tCalendar.getMonth() + 1)
				+ "." + tCalendar.getYear() + "," + tTime.getHours() + ":"
				+ tTime.getMinutes() + ":" + tTime.getSeconds());
		mBtnTo.setText(tCalendar.getDay() + "." + (tCalendar.getMonth() + 1)
				+ "." + tCalendar.getYear() + "," + tTime.getHours() + ":"
				+ tTime.getMinutes() + ":" + tTime.getSeconds());

		GridData tData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		Composite tFormateComposite = new Composite(this, SWT.NONE);
		tFormateComposite.setLayout(new GridLayout(1, false));
		tFormateComposite.setLayoutData(tData);
		Group tGroup = new Group(tFormateComposite, 0);
		tGroup.setText("History Format");
		// Five columns for six radio buttons, so "User" wraps onto a second row.
		tGroup.setLayout(new GridLayout(5, false));
		tGroup.setLayoutData(tData);

		Button tBtnBin = new Button(tGroup, SWT.RADIO);
		tBtnBin.setText("Binary");
		tBtnBin.setToolTipText("Shows history in binary format (default)");

		Button tBtnBinConverted = new Button(tGroup, SWT.RADIO);
		tBtnBinConverted.setText("Binary -> Convet");
		tBtnBinConverted
				.setToolTipText("Downloads history in binary format -> convert to NMEA");
		tBtnBinConverted.setSelection(true);

		Button tBtnTxt = new Button(tGroup, SWT.RADIO);
		tBtnTxt.setText("Txt");
		tBtnTxt.setToolTipText("Shows history entries in a special textual format");

		Button tBtnRmc = new Button(tGroup, SWT.RADIO);
		tBtnRmc.setText("RMC");
		tBtnRmc.setToolTipText("An RMC protocol is generated for each history entry");

		Button tBtnKML = new Button(tGroup, SWT.RADIO);
		tBtnKML.setText("KML");
		tBtnKML.setToolTipText("A KML protocol is generated for each history entry");

		Button tBtnUser = new Button(tGroup, SWT.RADIO);
		tBtnUser.setText("User");
		tBtnUser
				.setToolTipText("Only user defined texts are shown (specified in history extension 0x20).\r\n "
						+ "This allows to display user formatted history entries using dynamic \r\n"
						+ "protocols and static user texts.");


		mProgressComp = new Composite(this, SWT.NONE);
		mProgressComp.setLayout(new GridLayout(1, false));
		tData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		mProgressComp.setLayoutData(tData);
		mProgress = new ProgressBar(mProgressComp, 2);
		mProgress.setLayoutData(tData);
		// Draws the "Downloding....." label over the bar on each repaint; the font is created per
		// paint and disposed at the end so no handle is left behind.
		mProgress.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent pEvent) {
				String tString = "Downloding.....";
				Point tPoint = mProgress.getSize();
				Font tFont = new Font(getDisplay(), "Courier", 10, SWT.NONE);
				pEvent.gc.setFont(tFont);
				FontMetrics fontMetrics = pEvent.gc.getFontMetrics();
				int tStringWidth = fontMetrics.getAverageCharWidth()
						* tString.substring(0, 4).length();
				int tStringHeight = fontMetrics.getHeight();
				pEvent.gc.drawString(tString, (tPoint.x - tStringWidth) / 4 + 5,
						(tPoint.y - tStringHeight) / 2, true);
				tFont.dispose();
				mProgress.update();
			}
		});
		// The progress area stays hidden and takes no layout space until cbDownloadStarted shows
		// it.
		setGridDataVisible(mProgressComp, false);
		
		Composite tButtonComp = new Composite(this, SWT.NONE);
		GridLayout tButtonLayout = new GridLayout(3, false);
		tData = new GridData(SWT.END, SWT.CENTER, true, true);
		tButtonLayout.numColumns = 3;
		tButtonLayout.marginWidth = 0;
		tButtonLayout.marginHeight = 0;
		tButtonLayout.horizontalSpacing = 0;
		tButtonLayout.verticalSpacing = 0;
		tButtonComp.setLayoutData(tData);
		tButtonComp.setLayout(tButtonLayout);
		mBtnCancel = new Button(tButtonComp, SWT.PUSH);
		mBtnCancel.setText("Cancel");
		mBtnDownload = new Button(tButtonComp, SWT.PUSH);
		mBtnDownload.setText("Download");
		mBtnClear = new Button(tButtonComp, SWT.PUSH);
		mBtnClear.setText("Clear");

		// Idle state: Download and Clear usable, Cancel disabled until a download starts.
		enableButton(sDownload | sClear);
		pack();
		// One listener serves every button and matches the source widget by identity; the format
		// radios only store a value, while the other buttons trigger work or open dialogs.
		Listener tListener = new Listener() {
			public void handleEvent(Event pEvent) {
				Widget tComp = pEvent.widget;
				if (tComp == mBtnAll) {
					// The timespan row is visible exactly when "Download all" is unchecked.
					setGridDataVisible(tTimespanArea, !mBtnAll.getSelection());
				} else if (tComp == mBtnCancel) {
					cancelDownload();
				} else if (tComp == mBtnDownload) {
					startDownload();
				} else if (tComp == mBtnClear) {
					startClear();
				} else if (tComp == mBtnFrom) {
					showCalendarDialog(mBtnFrom, "Select startpoint");
				} else if (tComp == mBtnTo) {
					showCalendarDialog(mBtnTo, "Select endpoint");
				} else if (tComp == tBtnBin) {
					setDownloadType(EDownloadFormat.BINARY);
				} else if (tComp == tBtnBinConverted) {
					setDownloadType(EDownloadFormat.BIN_CONVERT);
				} else if (tComp == tBtnTxt) {
					setDownloadType(EDownloadFormat.TEXT);
				} else if (tComp == tBtnRmc) {
					setDownloadType(EDownloadFormat.RMC);
				} else if (tComp == tBtnKML) {
					setDownloadType(EDownloadFormat.KML);
				} else if (tComp == tBtnUser) {
					setDownloadType(EDownloadFormat.USER);
				}
			}
		};

		tBtnBin.addListener(SWT.Selection, tListener);
		tBtnTxt.addListener(SWT.Selection, tListener);
		tBtnRmc.addListener(SWT.Selection, tListener);
		tBtnUser.addListener(SWT.Selection, tListener);
		tBtnBinConverted.addListener(SWT.Selection,
				tListener);
		tBtnKML.addListener(SWT.Selection,tListener);
		mBtnAll.addListener(SWT.Selection, tListener);
		mBtnTo.addListener(SWT.Selection, tListener);
		mBtnFrom.addListener(SWT.Selection, tListener);
		mBtnClear.addListener(SWT.Selection, tListener);
		mBtnDownload.addListener(SWT.Selection, tListener);
		mBtnCancel.addListener(SWT.Selection, tListener);

	}

	/**
	 * Opens a non-blocking, parent-modal picker; pressing OK writes the chosen date and time into
	 * pButton's text in the same "d.m.yyyy,h:m:s" form used at startup and then closes it. Closing
	 * the picker any other way leaves the button text unchanged.
	 */
	protected void showCalendarDialog(final Button pButton, String pCaption) {
		final Shell tDialog = new Shell(this, SWT.PRIMARY_MODAL | SWT.BORDER
				| SWT.CLOSE | SWT.TITLE);
		GridLayout tGrid = new GridLayout(1, true);
		tDialog.setText(pCaption);
		tDialog.setLayout(tGrid);
		final DateTime tCalendar = new DateTime(tDialog, SWT.CALENDAR);
		final DateTime tTime = new DateTime(tDialog, SWT.TIME | SWT.LONG);
		final Button tOk = new Button(tDialog, SWT.PUSH);
		tOk.setText("OK");
		tOk.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
		tOk.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent pEvent) {
				pButton.setText(tCalendar.getDay() + "."
						+ (tCalendar.getMonth() + 1) + "."
						+ tCalendar.getYear() + "," + tTime.getHours() + ":"
						+ tTime.getMinutes() + ":" + tTime.getSeconds());
				tDialog.close();
			}
		});

		// Makes Enter confirm the picker the same way as clicking OK.
		tDialog.setDefaultButton(tOk);

		tDialog.pack();
		tDialog.open();
	}

	private boolean compareDates(Date pA, Date pB, int pdays) {
		boolean returnValue = false;
		Calendar tACalendar = Calendar.getInstance();
		tACalendar.setTime(pA);
		tACalendar.add(Calendar.DATE, pdays);
		Calendar tBCalendar = Calendar.getInstance();
		tBCalendar.setTime(pB);
		returnValue = tBCalendar.equals(tACalendar);
		return returnValue;
	}

	/**
	 * Shows or hides a control and sets GridData.exclude to match, so a hidden control also gives
	 * up its space; pack() then resizes the window. The control's layout data must be a GridData,
	 * otherwise the cast fails. The work is queued with asyncExec, so it takes effect later on the
	 * UI thread.
	 */
	protected void setGridDataVisible(final Control pControlGridData,
			final boolean pVisible) {
		if (!pControlGridData.isDisposed()) {
			((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
				public void run() {
					GridData tData = (GridData) pControlGridData
							.getLayoutData();
					tData.exclude = !pVisible;
					pControlGridData.setVisible(pVisible);
					pack();
				}
			});
		}
	}

	protected void showDialog(final String pMessage, final String pTitle,
			final int pDecoration) {
		// A disposed view has no shell to parent the box, so the message is dropped.
		if (isDisposed()) {
			return;
		}
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			public void run() {
				FMessageBox tMessageBox = new FMessageBox(((FSwtApp) FApp.App)
						.getMonitor(), getShell(), SWT.APPLICATION_MODAL
						| pDecoration);
				tMessageBox.setText(pTitle);
				tMessageBox.setMessage(pMessage);
				tMessageBox.open();
			}
		});
	}
	/**
	 * Requires getControl() to return an FHistoryControl; the same cast is made wherever this view
	 * hands work to its control.
	 */
	private boolean isConnected(){
		return ((FHistoryControl) getControl()).isConnected();
	}
	/**
	 * Queued on the UI thread with asyncExec, so a worker can report progress without touching the
	 * widget directly.
	 */
	public void setProgressMaximum(final int pValue) {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			public void run() {
				mProgress.setMaximum(pValue);
			}
		});
	}

	public void setProgressCurrent(final int pValue) {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			public void run() {
				mProgress.setSelection(pValue);
			}
		});
	}

	public void getProgressMaximum() {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			public void run() {
				mProgress.getMaximum();
			}
		});
	}

	public void completeDownload() {
		cbDownloadCompleted("");
	}

	// Download
	protected void cancelDownload() {
		// Buttons are reset before the control is asked to stop, so the UI is idle again even if
		// the cancel request takes time.
		enableButton(sDownload | sClear);
		((FHistoryControl) getControl()).cancelDownload();
	}

	/**
	 * Puts the view back to idle: Download and Clear on, progress hidden and reset to 0.
	 */
	public void cbDownloadCanceled() {
		enableButton(sDownload | sClear);
		setGridDataVisible(mProgressComp, false);
		setProgressCurrent(0);
	}

	/**
	 * Stops at any failing step: no connection shows an error, and closing the file dialog without
	 * a name shows an information box; in both cases downloadHistory is never called.
	 */
	protected void startDownload() {
		if(!isConnected()){
			showDialog(
					"History view is not connected. please check connections",
					"Information", SWT.ICON_ERROR);
			return;
		}
		((FHistoryControl) getControl()).setTimespan(!mBtnAll.getSelection() ? FUtil
				.remove(mBtnFrom.getText(), "\n")
				+ "-" + FUtil.remove(mBtnTo.getText(), "\n")
				: "all");
		if (mBtnSave.getSelection()) {
			FileDialog tDialog = new FileDialog(getShell(),
					SWT.APPLICATION_MODAL | SWT.SAVE);
			// BINARY and KML get their own filter lists; every other format, including
			// BIN_CONVERT, gets the "*.txt" list.
			if (getDownloadType() == EDownloadFormat.BINARY) {
				tDialog.setFilterExtensions(sDownloadFileFilterBin);
			} else if (getDownloadType() == EDownloadFormat.KML) {
				tDialog.setFilterExtensions(sDownloadFileFilterKml);
			} else {
				tDialog.setFilterExtensions(sDownloadFileFilter);
			}
			String tFileName = tDialog.open();
			if (tFileName == null) {
				showDialog("History download canceled from user.",
						"Information", SWT.ICON_INFORMATION);
				return;
			}
			File tFile = new File(tFileName);
			// A non-empty existing file is deleted before it is handed over, so data from an
			// earlier run is not left in it.
			if (tFile.length() > 0) {
				tFile.delete();
			}
			
			((FHistoryControl) getControl()).setDownloadFile(tFile);
		}
		((FHistoryControl) getControl()).downloadHistory();
	}

	/**
	 * During a download only Cancel is enabled (mask 4), and the progress bar is shown starting
	 * from 0.
	 */
	public void cbDownloadStarted() {
		enableButton(sCancel);
		setGridDataVisible(mProgressComp, true);
		setProgressCurrent(0);

	}

	/**
	 * Shows the success box first; the idle reset runs after it because showDialog waits through
	 * syncExec.
	 */
	public void cbDownloadCompleted(String pMessage) {
		showDialog("History successfully downloaded",
				"Success", SWT.ICON_INFORMATION);
		enableButton(sDownload | sClear);
		setGridDataVisible(mProgressComp, false);
		setProgressCurrent(0);
	}

	/**
	 * The line separator comes from the platform, and two are used to put a blank line between the
	 * fixed text and pMessage.
	 */
	public void cbDownloadError(String pMessage) {
		String tLF = System.getProperty("line.separator");
		String tMessage = "Error occured while downloading history." + tLF + tLF
				+ pMessage;
		showDialog(tMessage, "Error", SWT.ICON_ERROR);
		enableButton(sDownload | sClear);
		setGridDataVisible(mProgressComp, false);
		setProgressCurrent(0);
	}

	public void cbDownloadEmpty(String pMessage) {
		showDialog("History is empty!", "Information",
				SWT.ICON_INFORMATION);
		enableButton(sDownload | sClear);
		setGridDataVisible(mProgressComp, false);
		setProgressCurrent(0);		
	}

	// Clear
	protected void startClear() {
		if(!isConnected()){
			showDialog(
					"History view is not connected. please check connections",
					"Error", SWT.ICON_ERROR);
			return;
		}
		FMessageBox tMessageBox = new FMessageBox(
				((FSwtApp) FApp.App).getMonitor(), getShell(),
				SWT.YES | SWT.NO | SWT.ICON_QUESTION | SWT.APPLICATION_MODAL);
		tMessageBox.setText("Delete History?");
		tMessageBox
				.setMessage("Do you realy want to delete all saved history from device?");
		if (tMessageBox.open() == SWT.YES) {
			((FHistoryControl) getControl()).clearHistory();
		}
	}

	/**
	 * Mask 0 disables all three buttons while a clear is running, because a clear offers no
	 * Cancel.
	 */
	public void cbClearStarted() {
		enableButton(0);
	}

	public void cbClearCompleted(String pMessage) {
		showDialog("History successfully cleared",
				"Success", SWT.ICON_INFORMATION);
		enableButton(sDownload | sClear);
	}

	public void cbClearError(String pMessage) {
		String tLF = System.getProperty("line.separator");
		String tMessage = "Error occured while clearing history." + tLF + tLF;
		showDialog(tMessage, "Error", SWT.ICON_ERROR);
		enableButton(sDownload | sClear);
	}

	public void cbClearCanceled() {
		enableButton(sDownload | sClear);
	}

	/**
	 * Each button is enabled when its bit is set in pButtons; for example 5 (sDownload | sCancel)
	 * would enable Download and Cancel and disable Clear. It runs through asyncExec, so the change
	 * appears later on the UI thread.
	 */
	private void enableButton(final int pButtons) {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			public void run() {
				mBtnDownload.setEnabled((pButtons & sDownload) == sDownload);
				mBtnClear.setEnabled((pButtons & sClear) == sClear);
				mBtnCancel.setEnabled((pButtons & sCancel) == sCancel);
			}
		});
	}


	public EDownloadFormat getDownloadType() {
		return mDownloadType;
	}

	public void setDownloadType(EDownloadFormat pDownloadType) {
		this.mDownloadType = pDownloadType;
	}

	class TimeStamp {
		String mTimStamp;

		String getTimeStamp() {
			return mTimStamp;
		}

		void setTimeStamp(String pString) {
			mTimStamp = pString;
		}
	}
}
