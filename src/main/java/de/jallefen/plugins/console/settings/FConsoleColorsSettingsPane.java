/*
 * Builds the console colour settings page: a row of push buttons, one per message category, and a
 * read-only preview of sample console lines. Each button starts with its colour from the static
 * fields of FConsoleColors. Clicking a button opens a colour dialog seeded with that button's
 * current background. A chosen colour replaces the matching FConsoleColors field, is passed to
 * FConsoleColors.writeRgb under a category key, and triggers updatePreview. updatePreview maps
 * each preview row index to a category colour through setLineColor, which applies the style later
 * on the display thread.
 */
package de.jallefen.plugins.console.settings;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FConsoleColorsSettingsPane extends FAbstractSettingsPane {

	/**
	 * Colour buttons, one per category; each button's background also serves as the starting
	 * colour for its dialog.
	 */
	private Button mAction, mNEMA, mState, mOutgoingPfal, mError, mDebug, mEvent, mOthers;
	/**
	 * Sample preview rows; the index of each entry is the row number that updatePreview colours,
	 * so reordering or inserting entries needs the same change there.
	 */
	private final String[] mPreviewText = {"$GPEVENT: IO.Bearing.e6", "$GPACTION: IO.Bearing.e6", "$GPSTATE: IO.Bearing.e6", "$GPERROR: IO.Bearing.e6",
	        "$PFAL,CNF.Set,ALIAS.SYS.TIMER0=_5SEC", "$DBG,dafgzzszrwtzrwzurwtzuh", "$GPGGA,064931.000,5040.4008,N,01058.8424,E,1,08,1.2,448.9,M,0.0,M,0.0,0000*4A",
	        "$GPGSA,A,3,02,04,07,10,13,16,20,23,00,00,00,00,2.1,1.2,1.7*32", "$GPGSV,3,1,12,02,33,304,34,04,55,255,37,07,32,173,33,10,51,292,35*71",
	        "NORMAL TEXT normal text NORMAL TEXT normal text NORMAL TEXT normal text"};

	public FConsoleColorsSettingsPane(Composite pParent) {
		super(pParent);
		createContent();
	}

	/**
	 * Lays out the info label, the button row and the preview, then wires one dialog listener per
	 * button; the listeners are added after the preview exists because each captures and refreshes
	 * it.
	 */
	private void createContent() {
		this.setLayout(new GridLayout(1, false));
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label tInfoLabel = new Label(this, SWT.FLAT);
		tInfoLabel.setText("Configure the default colors and fonts of console.");
		GridData tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		tInfoLabel.setLayoutData(tData);

		Composite tWrapper = new Composite(this, SWT.WRAP);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		tData.verticalIndent = 20;

		GridLayout tWrapperLayout = new GridLayout();
		tWrapperLayout.marginWidth = 0;
		tWrapperLayout.marginHeight = 0;
		tWrapperLayout.horizontalSpacing = 5;
		tWrapperLayout.marginLeft = 5;
		tWrapperLayout.marginRight = 5;
		tWrapperLayout.verticalSpacing = 0;
		tWrapperLayout.marginTop = 5;
		// Seven columns for eight buttons, so the grid wraps the last-created button (Others) onto
		// a second row in the first column.
		tWrapperLayout.numColumns = 7;
		tWrapper.setLayout(tWrapperLayout);
		tWrapper.setLayoutData(tData);

		mAction = new Button(tWrapper, SWT.PUSH);
		mAction.setText("Actions");
		mAction.setToolTipText("Actions");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mAction.setLayoutData(tData);
		mAction.setBackground(FConsoleColors.ACTION);

		mState = new Button(tWrapper, SWT.PUSH);
		mState.setText("States");
		mState.setToolTipText("States");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mState.setLayoutData(tData);
		mState.setBackground(FConsoleColors.STATE);

		mError = new Button(tWrapper, SWT.PUSH);
		mError.setText("Error");
		mError.setToolTipText("lines coontianing errors");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, true);
		mError.setLayoutData(tData);
		mError.setBackground(FConsoleColors.ERROR);

		mOutgoingPfal = new Button(tWrapper, SWT.PUSH);
		mOutgoingPfal.setText("Outgoing commands");
		mOutgoingPfal.setToolTipText("Outgoing commands");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, true);
		mOutgoingPfal.setLayoutData(tData);
		mOutgoingPfal.setBackground(FConsoleColors.OUTGOING_PFAL);

		mDebug = new Button(tWrapper, SWT.PUSH);
		mDebug.setText("Debug");
		mDebug.setToolTipText("Debug");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mDebug.setLayoutData(tData);
		mDebug.setBackground(FConsoleColors.DEBUG);

		mEvent = new Button(tWrapper, SWT.PUSH);
		mEvent.setText("Events");
		mEvent.setToolTipText("Events");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mEvent.setLayoutData(tData);
		mEvent.setBackground(FConsoleColors.EVENT);

		mNEMA = new Button(tWrapper, SWT.PUSH);
		mNEMA.setText("NMEA");
		mNEMA.setToolTipText("NMEA");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		mNEMA.setLayoutData(tData);
		mNEMA.setBackground(FConsoleColors.NMEA);

		mOthers = new Button(tWrapper, SWT.PUSH);
		mOthers.setText("Others");
		mOthers.setToolTipText("Non-pfal commands");
		tData = new GridData(SWT.FILL, GridData.CENTER, true, true);
		mOthers.setLayoutData(tData);
		mOthers.setBackground(FConsoleColors.OTHERS);

		Composite tPreviewWrapper = new Composite(this, SWT.NONE);
		tData = new GridData(SWT.FILL, SWT.FILL, true, false);

		GridLayout tPreviewLayout = new GridLayout();
		tPreviewLayout.marginWidth = 0;
		tPreviewLayout.marginHeight = 0;
		tPreviewLayout.marginLeft = 5;
		tPreviewLayout.marginRight = 5;
		tPreviewLayout.horizontalSpacing = 5;
		tPreviewLayout.verticalSpacing = 0;
		tPreviewLayout.marginBottom = 5;
		tPreviewLayout.numColumns = 1;
		tPreviewWrapper.setLayout(tPreviewLayout);
		tPreviewWrapper.setLayoutData(tData);

		Label tLabel = new Label(tPreviewWrapper, SWT.NONE);
		tLabel.setText("Preview");
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tLabel.setLayoutData(tData);

		// MULTI lets the preview hold one entry per row; it is filled before updatePreview so that
		// rows 0 to 9 exist when styles are applied.
		final StyledText tPreview = new StyledText(tPreviewWrapper, SWT.BORDER | SWT.MULTI);
		tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tPreview.setText("");
		for (String tLine : mPreviewText) {
			tPreview.append(tLine);
			// Each entry ends with a line break, so the ten entries give rows 0 to 9 plus an empty
			// trailing row 10 that receives no style.
			tPreview.append("\r\n");
		}
		tPreview.setLayoutData(tData);
		// Read-only, so the text keeps the row order that updatePreview relies on.
		tPreview.setEditable(false);
		// The styles are queued with asyncExec and are applied on a later pass of the display's
		// event loop, not during this call.
		updatePreview(tPreview);

		Composite tButtonWrapper = new Composite(this, SWT.NONE);
		tData = new GridData(SWT.FILL, GridData.CENTER, true, false);

		GridLayout tButtonLayout = new GridLayout();
		tButtonLayout.marginWidth = 0;
		tButtonLayout.marginHeight = 0;
		tButtonLayout.marginLeft = 5;
		tButtonLayout.marginRight = 5;
		tButtonLayout.horizontalSpacing = 5;
		tButtonLayout.verticalSpacing = 0;
		tButtonLayout.marginBottom = 5;
		tButtonWrapper.setLayout(tButtonLayout);
		tButtonWrapper.setLayoutData(tData);

		mAction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("Actions");
				dlg.setRGB(mAction.getBackground().getRGB());
				// open blocks until the dialog closes and returns null on cancel, in which case
				// the colour, the stored value and the preview all stay unchanged.
				RGB rgb = dlg.open();
				if (rgb != null) {
					// A new Color is created on the application display and replaces the shared
					// static field, so code reading FConsoleColors.ACTION afterwards sees the new
					// value.
					FConsoleColors.ACTION = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mAction.setBackground(FConsoleColors.ACTION);
					mAction.setForeground(FConsoleColors.ACTION);
					// writeRgb receives the key "action"; the other buttons use "state", "other",
					// "outgoing", "error", "debug", "event" and "nmea".
					FConsoleColors.writeRgb("action", rgb);
					// Re-applies every row colour, not just this one, because updatePreview always
					// walks all ten rows.
					updatePreview(tPreview);
				}
			}
		});

		mState.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("States");
				dlg.setRGB(mState.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.STATE = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mState.setBackground(FConsoleColors.STATE);
					mState.setForeground(FConsoleColors.STATE);
					FConsoleColors.writeRgb("state", rgb);
					updatePreview(tPreview);
				}
			}
		});

		// Same flow as the Actions listener, using the OTHERS field and key "other"; the last
		// sample row, index 9, picks up the change.
		mOthers.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("color for other strings");
				dlg.setRGB(mOthers.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.OTHERS = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mOthers.setBackground(FConsoleColors.OTHERS);
					FConsoleColors.writeRgb("other", rgb);
					updatePreview(tPreview);
				}
			}
		});

		mOutgoingPfal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("Outgoing PFAL color");
				dlg.setRGB(mOutgoingPfal.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.OUTGOING_PFAL = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mOutgoingPfal.setBackground(FConsoleColors.OUTGOING_PFAL);
					FConsoleColors.writeRgb("outgoing", rgb);
					updatePreview(tPreview);
				}
			}
		});

		mError.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("error color");
				dlg.setRGB(mError.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.ERROR = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mError.setBackground(FConsoleColors.ERROR);
					FConsoleColors.writeRgb("error", rgb);
					updatePreview(tPreview);
				}
			}
		});

		mDebug.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("Debug outputs color");
				dlg.setRGB(mDebug.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.DEBUG = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mDebug.setBackground(FConsoleColors.DEBUG);
					FConsoleColors.writeRgb("debug", rgb);
					updatePreview(tPreview);
				}
			}
		});

		mEvent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("Events color");
				dlg.setRGB(mEvent.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.EVENT = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mEvent.setBackground(FConsoleColors.EVENT);
					FConsoleColors.writeRgb("event", rgb);
					updatePreview(tPreview);
				}
			}
		});

		// The NMEA colour covers three preview rows, the GGA, GSA and GSV samples at indices 6 to
		// 8.
		mNEMA.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText("NMEA color");
				dlg.setRGB(mNEMA.getBackground().getRGB());
				RGB rgb = dlg.open();
				if (rgb != null) {
					FConsoleColors.NMEA = new Color(((FSwtApp) FApp.App).getDisplay(), rgb);
					mNEMA.setBackground(FConsoleColors.NMEA);
					FConsoleColors.writeRgb("nmea", rgb);
					updatePreview(tPreview);
				}
			}
		});

		// Sizes the pane to its preferred size once all children exist.
		pack();
	}

	/**
	 * Colours the whole text of row pPos in pStyledText with pColor as the foreground. The work is
	 * posted with asyncExec, so the caller returns at once and the style is applied later on the
	 * display thread. The disposal check covers the widget being disposed before the runnable
	 * runs.
	 */
	public void setLineColor(final int pPos, final Color pColor, final StyledText pStyledText) {
		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!pStyledText.isDisposed()) {
					StyledTextContent tContent = pStyledText.getContent();
					// getLine returns the text without its delimiter, so the range covers only
					// visible characters; e.g. row 0 is 23 characters, so row 1 starts at offset
					// 25 (23 plus \r\n) and its range has length 24.
					String tCommand = tContent.getLine(pPos);
					StyleRange tRange = new StyleRange();
					tRange.start = pStyledText.getOffsetAtLine(pPos);
					tRange.length = tCommand.length();
					tRange.foreground = pColor;
					// setStyleRange replaces any earlier style in that span, so repeated
					// updatePreview calls overwrite colours rather than stack them.
					pStyledText.setStyleRange(tRange);
				}
			}
		});
	}

	/**
	 * Assigns a colour to each preview row by index: 0 event, 1 action, 2 state, 3 error, 4
	 * outgoing, 5 debug, 6 to 8 NMEA, 9 others. The colours are read from FConsoleColors when this
	 * runs, so a listener must update the field before calling it.
	 */
	protected void updatePreview(final StyledText pStyledText) {
		setLineColor(0, FConsoleColors.EVENT, pStyledText);
		setLineColor(1, FConsoleColors.ACTION, pStyledText);
		setLineColor(2, FConsoleColors.STATE, pStyledText);
		setLineColor(3, FConsoleColors.ERROR, pStyledText);
		setLineColor(4, FConsoleColors.OUTGOING_PFAL, pStyledText);
		setLineColor(5, FConsoleColors.DEBUG, pStyledText);
		setLineColor(6, FConsoleColors.NMEA, pStyledText);
		setLineColor(7, FConsoleColors.NMEA, pStyledText);
		setLineColor(8, FConsoleColors.NMEA, pStyledText);
		setLineColor(9, FConsoleColors.OTHERS, pStyledText);
	}

}
