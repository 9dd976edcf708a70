/*
 * Builds a dialog window for downloading a device's stored history and for clearing it. The user
 * picks a time range or "all", an output format and an optional save file, and the view hands
 * these to the FHistoryControl returned by getControl() before starting the work there. The
 * control reports back through the public cb methods, and those toggle the Cancel/Download/Clear
 * buttons and show or hide an indeterminate progress bar. Every widget change that may be
 * triggered from outside the UI thread is posted to the SWT display with asyncExec, and message
 * boxes are shown with syncExec.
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
     * Plain holder for one timestamp string, with a getter and a setter and no checks.
     */
    class TimeStamp {
        String mTimStamp;

        void setTimeStamp(String pString) {
            mTimStamp = pString;
        }

        String getTimeStamp() {
            return mTimStamp;
        }
    }

    /**
     * Bit flags for enableButton, OR-ed together to name the buttons to enable. Each must stay a
     * distinct power of two so the masks can be tested independently.
     */
    private static int sDownload = 0x01;
    private static int sClear = 0x02;
    private static int sCancel = 0x04;
    /**
     * Save-dialog filter lists: the format-specific pattern first, then a catch-all. BINARY uses
     * the .bin list, KML uses the .kml list, and every other format uses the .txt list.
     */
    private static final String[] sDownloadFileFilter = { "*.txt", "*.*" };
    private static final String[] sDownloadFileFilterBin = { "*.bin", "*.*" };
    private static final String[] sDownloadFileFilterKml = { "*.kml", "*.*" };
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
     * The format chosen with the radio buttons, read by startDownload to pick the file filter. It
     * starts as BIN_CONVERT, matching the radio button selected by default.
     */
    private EDownloadFormat mDownloadType;

    public FHistoryView(FControl pControl, FNode pSaved) {
        super(pControl, pSaved, SWT.DIALOG_TRIM);
        setText("History download");

        setDownloadType(EDownloadFormat.BIN_CONVERT);

        // Only a new view (no saved node) gets the plugin name and the "history_show" create key
        // written into its config node. When a saved node is passed in, these properties are not
        // written here.
        if (pSaved == null) {
            getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
            getConfigNode().putProperty("create", "history_show");
        }
        forceFocus();
        forceActive();
    }

    @Override
    public void createContents() {
        // GridData to fit everything in our composite
        GridData tFillGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // This one GridData object is shared by both labels in the time-range area, giving each
        // the same left alignment and 14-pixel indent.
        GridData tLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        tLabelGridData.horizontalIndent = 14;

        // Set the GridLayout
        GridLayout tGridLayout = new GridLayout(1, false);
        tGridLayout.numColumns = 1;
        tGridLayout.horizontalSpacing = 0;
        tGridLayout.verticalSpacing = 0;

        this.setLayout(tGridLayout);
        this.setLayoutData(tFillGridData);

        // Simple checkbox whether the downloaded data should
        // be saved to file. Default is saving anyway.
        mBtnSave = new Button(this, SWT.CHECK);
        mBtnSave.setText("Save converted data");
        mBtnSave.setSelection(true);

        // Create the "Download all" checkbox => mBtnAll
        mBtnAll = new Button(this, SWT.CHECK);
        mBtnAll.setText("Download all");
        mBtnAll.setSelection(true);

        // Create composite to enter the download time range.
        // This Composite is hidden at the beginning.
        // It contains the download time range.
        final Composite tTimespanArea = new Composite(this, SWT.NONE);

        tGridLayout = new GridLayout(2, false);
        tGridLayout.marginWidth = 0;
        tGridLayout.verticalSpacing = 0;
        tTimespanArea.setLayout(tGridLayout);
        tTimespanArea.setLayoutData(tFillGridData);
        setGridDataVisible(tTimespanArea, false);

        // The label in front of the start date chooser.
        Label tLblFrom = new Label(tTimespanArea, SWT.FLAT);
        tLblFrom.setText("Start");
        tLblFrom.setLayoutData(tLabelGridData);

        // The date from chooser. If pressed, it opens up a dialog to chose from a date.
        GridData tButtonGridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        tButtonGridData.horizontalIndent = 10;
        mBtnFrom = new Button(tTimespanArea, SWT.NONE);
        mBtnFrom.setText("...");
        mBtnFrom.setLayoutData(tButtonGridData);

        // The label in front of the stop date chooser.
        Label tLblTo = new Label(tTimespanArea, SWT.FLAT);
        tLblTo.setText("Stop");
        tLblTo.setLayoutData(tLabelGridData);

        mBtnTo = new Button(tTimespanArea, SWT.PUSH);
        mBtnTo.setText("...");
        mBtnTo.setLayoutData(tButtonGridData);

        // This shell is never opened. It only hosts two DateTime widgets so their current date and
        // time can be read to give both range buttons an initial label.
        Shell tDialog = new Shell(this, SWT.DIALOG_TRIM);
        DateTime tCalendar = new DateTime(tDialog, SWT.CALENDAR | SWT.BORDER);
        DateTime tTime = new DateTime(tDialog, SWT.TIME | SWT.LONG);
        // The label format is day.month.year,hours:minutes:seconds with no zero padding, so 7
        // minutes shows as ":7:". The month is zero-based in DateTime, hence the +1. startDownload
        // sends this text to the control, so changing the format changes what the control
        // receives.
        mBtnFrom.setText(tCalendar.getDay() + "." + (tCalendar.getMonth() + 1) + "." + tCalendar.getYear() + ","
        + tTime.getHours() + ":" + tTime.getMinutes() + ":" + tTime.getSeconds());
        mBtnTo.setText(tCalendar.getDay() + "." + (tCalendar.getMonth() + 1) + "." + tCalendar.getYear() + ","
        + tTime.getHours() + ":" + tTime.getMinutes() + ":" + tTime.getSeconds());

        GridData tData = new GridData(SWT.FILL, SWT.CENTER, true, true);

        // Create the format composite and fill it with radio buttons and a label
        // in front of it
        Composite tFormateComposite = new Composite(this, SWT.NONE);
        tFormateComposite.setLayout(new GridLayout(1, false));
        tFormateComposite.setLayoutData(tData);

        Group tGroup = new Group(tFormateComposite, SWT.NONE);
        tGroup.setText("History Format");
        tGroup.setLayout(new GridLayout(5, false));
        tGroup.setLayoutData(tData);

        Button tBtnBin = new Button(tGroup, SWT.RADIO);
        tBtnBin.setText("Binary");
        tBtnBin.setToolTipText("Shows history in binary format (default)");

        Button tBtnBinConverted = new Button(tGroup, SWT.RADIO);
        tBtnBinConverted.setText("Binary -> Convet");
        tBtnBinConverted.setToolTipText("Downloads history in binary format -> convert to NMEA");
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
        tBtnUser.setToolTipText("Only user defined texts are shown (specified in history extension 0x20).\r\n"
        + " This allows to display user formatted history entries using dynamic \r\nprotocols and static user texts.");

        // Create a ProgressBar with a text drawn over it in the composite
        mProgressComp = new Composite(this, SWT.NONE);
        mProgressComp.setLayout(new GridLayout(1, false));
        tData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        mProgressComp.setLayoutData(tData);

        mProgress = new ProgressBar(mProgressComp, SWT.INDETERMINATE);
        mProgress.setLayoutData(tData);
        // Draws a fixed caption over the indeterminate bar on every repaint.
        mProgress.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent pEvent) {
                String tString = "Downloding.....";
                Point tPoint = mProgress.getSize();

                // A new font is created on each paint and disposed at the end, because SWT fonts
                // hold operating-system resources.
                Font tFont = new Font(getDisplay(), "Courier", 10, SWT.NONE);
                pEvent.gc.setFont(tFont);
                FontMetrics fontMetrics = pEvent.gc.getFontMetrics();

                // Only the first four characters are measured, so the caption sits left of centre.
                // For a bar 200 pixels wide with an average character width of 8, the width is 32
                // and x = (200 - 32) / 4 + 5 = 47. The y value centres the text vertically.
                int tStringWidth = fontMetrics.getAverageCharWidth() * tString.substring(0, 4).length();
                int tStringHeight = fontMetrics.getHeight();
                pEvent.gc.drawString(tString, (tPoint.x - tStringWidth) / 4 + 5, (tPoint.y - tStringHeight) / 2, true);
                tFont.dispose();
                mProgress.update();
            }
        });
        setGridDataVisible(mProgressComp, false);

        // Finally put the buttons at the bottom of the view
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

        // Initially Download and Clear are enabled and Cancel is disabled, since no download is
        // running.
        enableButton(sDownload | sClear);

        // pack() sizes the window before the listeners are attached. The two hidden areas are
        // still excluded at this point, so the first size covers only the visible controls.
        pack();

        // One listener serves all buttons and dispatches by comparing the event's widget against
        // each field or local. Any new button must be both added to this chain and registered
        // below.
        Listener tListener = new Listener() {
            @Override
            public void handleEvent(Event pEvent) {
                // Get the widget with the event. For this try we register only
                // for the same event.
                Widget tComp = pEvent.widget;

                // ShowAll has been clicked. We set the from -> to range
                // visible or not. If we click the button and the button
                // is now selected, we hide the time range
                if (tComp == FHistoryView.this.mBtnAll) {
                    // The range area is shown only when "Download all" is unchecked.
                    FHistoryView.this.setGridDataVisible(tTimespanArea,
                    !FHistoryView.this.mBtnAll.getSelection());
                } else if (tComp == FHistoryView.this.mBtnCancel) {
                    FHistoryView.this.cancelDownload();
                } else if (tComp == FHistoryView.this.mBtnDownload) {
                    FHistoryView.this.startDownload();
                } else if (tComp == FHistoryView.this.mBtnClear) {
                    FHistoryView.this.startClear();
                } else if (tComp == FHistoryView.this.mBtnFrom) {
                    FHistoryView.this.showCalendarDialog(FHistoryView.this.mBtnFrom, "Select startpoint");

                } else if (tComp == FHistoryView.this.mBtnTo) {
                    FHistoryView.this.showCalendarDialog(FHistoryView.this.mBtnTo, "Select endpoint");
                } else if (tComp == tBtnBin) {
                    // Select download format BINARY
                    FHistoryView.this.setDownloadType(EDownloadFormat.BINARY);
                } else if (tComp == tBtnBinConverted) {
                    // Select download format BIN_CONVERT
                    FHistoryView.this.setDownloadType(EDownloadFormat.BIN_CONVERT);
                } else if (tComp == tBtnTxt) {
                    // Select download format TEXT
                    FHistoryView.this.setDownloadType(EDownloadFormat.TEXT);
                } else if (tComp == tBtnRmc) {
                    // Select download format RMC
                    FHistoryView.this.setDownloadType(EDownloadFormat.RMC);
                } else if (tComp == tBtnKML) {
                    // Select download format KML
                    FHistoryView.this.setDownloadType(EDownloadFormat.KML);
                } else if (tComp == tBtnUser) {
                    // Select download format USER
                    FHistoryView.this.setDownloadType(EDownloadFormat.USER);
                }
            }
        };

        tBtnBin.addListener(SWT.Selection, tListener);
        tBtnTxt.addListener(SWT.Selection, tListener);
        tBtnRmc.addListener(SWT.Selection, tListener);
        tBtnUser.addListener(SWT.Selection, tListener);
        tBtnBinConverted.addListener(SWT.Selection, tListener);
        tBtnKML.addListener(SWT.Selection, tListener);

        mBtnAll.addListener(SWT.Selection, tListener);
        mBtnTo.addListener(SWT.Selection, tListener);
        mBtnFrom.addListener(SWT.Selection, tListener);
        mBtnClear.addListener(SWT.Selection, tListener);
        mBtnDownload.addListener(SWT.Selection, tListener);
        mBtnCancel.addListener(SWT.Selection, tListener);
    }

    /**
     * Opens a small modal calendar-and-time picker for one range button. Shell.open() returns at
     * once, so the result is written to pButton only in the OK handler. Closing the dialog by its
     * title bar leaves the button text unchanged.
     */
    protected void showCalendarDialog(final Button pButton, String pCaption) {
        final Shell tDialog = new Shell(this, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        GridLayout tGrid = new GridLayout(1, true);
        tDialog.setText(pCaption);
        tDialog.setLayout(tGrid);
        final DateTime tCalendar = new DateTime(tDialog, SWT.CALENDAR);
        final DateTime tTime = new DateTime(tDialog, SWT.TIME | SWT.LONG);
        Button tOk = new Button(tDialog, SWT.PUSH);
        tOk.setText("OK");
        tOk.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
        tOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent pEvent) {
                // Writes the same unpadded day.month.year,h:m:s format used for the initial
                // labels.
                pButton.setText(tCalendar.getDay() + "." + (tCalendar.getMonth() + 1) + "." + tCalendar.getYear() + ","
                + tTime.getHours() + ":" + tTime.getMinutes() + ":" + tTime.getSeconds());
                tDialog.close();
            }
        });
        tDialog.setDefaultButton(tOk);
        tDialog.pack();
        tDialog.open();
    }

    /**
     * Shifts aDate by differenceInDays calendar days and compares it with bDate using
     * Calendar.equals. That comparison includes the time down to milliseconds, so the two are
     * equal only if they differ by exactly that many days at the same instant. For example, 10:00
     * plus one day equals 10:00 the next day but not 10:01.
     */
    private boolean compareDates(Date aDate, Date bDate, int differenceInDays) {
        boolean returnValue = false;

        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(aDate);
        aCalendar.add(Calendar.DATE, differenceInDays);

        Calendar bCalendar = Calendar.getInstance();
        bCalendar.setTime(bDate);

        returnValue = bCalendar.equals(aCalendar);

        return returnValue;
    }

    /**
     * Hides or shows a control inside a GridLayout. Setting exclude makes a hidden control take no
     * space, and pack() then shrinks or grows the window to fit. The work is posted with asyncExec
     * so callbacks from other threads can use it. The control's layout data must be a GridData, or
     * the cast fails.
     */
    protected void setGridDataVisible(final Control pControlGridData, final boolean pVisible) {
        // The disposed check runs only at call time. The posted Runnable itself does not check
        // again.
        if (!pControlGridData.isDisposed()) {
            ((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    GridData tData = (GridData) pControlGridData.getLayoutData();
                    tData.exclude = !pVisible;
                    pControlGridData.setVisible(pVisible);
                    FHistoryView.this.pack();
                }
            });
        }
    }

    /**
     * Shows a modal message box on the UI thread. syncExec blocks the calling thread until the box
     * is closed. The call is skipped entirely once the view is disposed.
     */
    protected void showDialog(final String pMessage, final String pTitle, final int pDecoration) {
        if (isDisposed())
            return;

        ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                FMessageBox tMessageBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), getShell(), SWT.APPLICATION_MODAL | pDecoration);
                tMessageBox.setText(pTitle);
                tMessageBox.setMessage(pMessage);
                tMessageBox.open();
            }
        });
    }

    private boolean isConnected() {
        return ((FHistoryControl) getControl()).isConnected();
    }

    /**
     * Both progress setters post their update asynchronously, so several calls from a worker
     * thread are applied in order but later on the UI thread.
     */
    public void setProgressMaximum(final int pValue) {
        ((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                mProgress.setMaximum(pValue);
            }
        });
    }

    public void setProgressCurrent(final int pValue) {
        ((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                mProgress.setSelection(pValue);
            }
        });
    }

    public void getProgressMaximum() {
        ((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                mProgress.getMaximum();
            }
        });
    }

    /**
     * Reports success through the same path as the control's callback. The empty message is not
     * shown, because cbDownloadCompleted ignores its argument.
     */
    public void completeDownload() {
        cbDownloadCompleted("");
    }

    /**
     * The buttons are re-enabled here at once and again by cbDownloadCanceled when the control
     * confirms. Running both steps leaves the same state.
     */
    protected void cancelDownload() {
        enableButton(sDownload | sClear);
        ((FHistoryControl) getControl()).cancelDownload();
    }

    /**
     * Like the other end-of-download callbacks, this restores Download and Clear, hides the
     * progress area and resets the bar to zero.
     */
    public void cbDownloadCanceled() {
        enableButton(sDownload | sClear);
        setGridDataVisible(mProgressComp, false);
        setProgressCurrent(0);
    }

    protected void startDownload() {
        // Check if history view is currently connected.
        if (!isConnected()) {
            showDialog("History view is not connected. please check connections", "Information", SWT.ICON_ERROR);
            return;
        }

        // Set download timespan. If download all is selected, timespan 'all' is set,otherwise the choosen time range
        ((FHistoryControl) getControl()).setTimespan(!mBtnAll.getSelection() ? FUtil.remove(mBtnFrom.getText(), "\n") + "-" + FUtil.remove(mBtnTo.getText(), "\n"): "all");

        // Only one save file at once. The former one is overwritten !!!
        if (mBtnSave.getSelection()) {
            // Open a file dialog where the user can choose the download file name
            FileDialog tDialog = new FileDialog(getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
            // Only the file-name filter depends on the format. The format itself is not passed in
            // this method.
            if (getDownloadType() == EDownloadFormat.BINARY) {
                tDialog.setFilterExtensions(sDownloadFileFilterBin);
            } else if (getDownloadType() == EDownloadFormat.KML) {
                tDialog.setFilterExtensions(sDownloadFileFilterKml);
            } else {
                tDialog.setFilterExtensions(sDownloadFileFilter);
            }
            String tFileName = tDialog.open();

            // If the user clicks the cancel button or choses no filename, stop the download
            if (tFileName == null) {
                showDialog("History download canceled from user.", "Information", SWT.ICON_INFORMATION);
                return;
            }

            // User has accepted a valid filename.
            // History view always owerwrites the former file.
            // Maybe we should add a route to confirm overwriting.
            File tFile = new File(tFileName);
            // An existing non-empty file is deleted before the control writes to it. A missing
            // file has length 0, so no delete is attempted.
            if (tFile.length() > 0)
                tFile.delete();

            ((FHistoryControl) getControl()).setDownloadFile(tFile);
        }

        ((FHistoryControl) getControl()).downloadHistory();
    }

    /**
     * Only Cancel stays enabled while downloading, which prevents a second download or a clear
     * from starting in parallel.
     */
    public void cbDownloadStarted() {
        // Download started, disable the download button until finished and show
        // progress bar
        enableButton(sCancel);
        setGridDataVisible(mProgressComp, true);

        // Set progress bar to the start position
        setProgressCurrent(0);

    }

    public void cbDownloadCompleted(String pMessage) {
        showDialog("History successfully downloaded", "Success", SWT.ICON_INFORMATION);
        enableButton(sDownload | sClear);
        setGridDataVisible(mProgressComp, false);
        setProgressCurrent(0);
    }

    public void cbDownloadError(String pMessage) {
        // Uses the platform line separator so the blank line between the summary and the control's
        // message renders correctly in the message box.
        String tLF = System.getProperty("line.separator");
        String tMessage = "Error occured while downloading history." + tLF + tLF + pMessage;
        showDialog(tMessage, "Error", SWT.ICON_ERROR);
        enableButton(sDownload | sClear);
        setGridDataVisible(mProgressComp, false);
        setProgressCurrent(0);
    }

    public void cbDownloadEmpty(String pMessage) {
        showDialog("History is empty!", "Information", SWT.ICON_INFORMATION);
        enableButton(sDownload | sClear);
        setGridDataVisible(mProgressComp, false);
        setProgressCurrent(0);
    }

    /**
     * Clearing needs a live connection and an explicit Yes, and any other answer returns without
     * calling the control. The confirmation box is opened directly, so this must run on the UI
     * thread, which the button listener guarantees.
     */
    protected void startClear() {
        // Check if history view is currently connected
        if (!isConnected()) {
            showDialog("History view is not connected. please check connections", "Error", SWT.ICON_ERROR);
            return;
        }

        // Delete all history on device. That's dangerous.
        // Be cautious and ask the user for confirmation.
        // If canceled, stop right here.
        FMessageBox tMessageBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION
        | SWT.APPLICATION_MODAL);
        tMessageBox.setText("Delete History?");
        tMessageBox.setMessage("Do you realy want to delete all saved history from device?");
        if (tMessageBox.open() != SWT.YES)
            return;
        ((FHistoryControl) getControl()).clearHistory();
    }

    /**
     * A mask of 0 disables all three buttons while the device is being cleared. Unlike a download,
     * a clear offers no Cancel and shows no progress bar.
     */
    public void cbClearStarted() {
        enableButton(0);
    }

    public void cbClearCompleted(String pMessage) {
        showDialog("History successfully cleared", "Success", SWT.ICON_INFORMATION);
        enableButton(sDownload | sClear);
    }

    public void cbClearError(String pMessage) {
        String tLF = System.getProperty("line.separator");
        String tMessage = "Error occured while clearing history." + tLF + tLF + pMessage;
        showDialog(tMessage, "Error", SWT.ICON_ERROR);
        enableButton(sDownload | sClear);
    }

    public void cbClearCanceled() {
        enableButton(sDownload | sClear);
    }

    /**
     * Applies a bit mask of sDownload, sClear and sCancel: each button is enabled exactly when its
     * bit is set. For example, sDownload | sClear (0x03) enables Download and Clear and disables
     * Cancel. The work is posted to the UI thread, so the effect appears only after the current
     * event finishes.
     */
    private void enableButton(final int pButtons) {
        ((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Checking Download alone works because all three buttons share one parent
                // composite, so callbacks arriving after the window closes do nothing.
                if (mBtnDownload.isDisposed()) return;
                mBtnDownload.setEnabled(((pButtons & sDownload) == sDownload));
                mBtnClear.setEnabled(((pButtons & sClear) == sClear));
                mBtnCancel.setEnabled(((pButtons & sCancel) == sCancel));
            }
        });
    }

    /**
     * Returns the format last chosen with a radio button, or BIN_CONVERT if none was clicked.
     */
    public EDownloadFormat getDownloadType() {
        return mDownloadType;
    }

    public void setDownloadType(EDownloadFormat pDownloadType) {
        mDownloadType = pDownloadType;
    }
}
