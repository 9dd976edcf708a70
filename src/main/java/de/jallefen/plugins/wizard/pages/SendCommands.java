/*
 * Shows a centered progress window and sends the '$' command lines of a user-chosen file, one by
 * one, through a PFALCommandsSender on a background thread. The file name comes from
 * "fileNamebyUser" in the wizard data and is resolved under user.dir/data/wizard. The worker
 * touches widgets only through Display.asyncExec, so the UI thread owns every widget. Both finish
 * buttons stay disabled until the last command's progress is posted. Each button concludes the
 * sender before either closing the display or reloading the telematics profile.
 */
package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class SendCommands extends BaseWizardPage {
	static String sPathCommands = System.getProperty("user.dir");
	int sPrimaryWidth, sPrimaryHeight;

	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

	public SendCommands(JsonNode pPageData, JsonNode pWizardData) {
		super(pPageData, pWizardData);
		// Stores the wizard data in the inherited field, where showProgressBar and its worker
		// thread read it.
		this.wizardData = pWizardData;
	}

	public void showProgressBar(Display pDisplay) {

		Shell tShellProgressBar = new Shell(pDisplay, 1114144);
		tShellProgressBar.setText("Sending Commands...");

		GridLayout tGLayout = new GridLayout(1, false);
		tGLayout.verticalSpacing = 0;
		tShellProgressBar.setLayout(tGLayout);
		tShellProgressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Progress Bar Label
		Label tLabelProgressBar = new Label(tShellProgressBar, SWT.FILL);
		tLabelProgressBar.setText("Please Wait");
		tLabelProgressBar.setAlignment(SWT.CENTER);
		GridData tLabelGData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tLabelGData.verticalIndent = 0;
		tLabelProgressBar.setLayoutData(tLabelGData);

		// Progress Bar
		ProgressBar tProBar = new ProgressBar(tShellProgressBar, SWT.NONE);
		tProBar.setSelection(0);
		GridData tProgressBarGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tProBar.setLayoutData(tProgressBarGridData);

		// Composite
		Composite tComp = new Composite(tShellProgressBar, SWT.NONE);
		GridLayout tGLayoutComp = new GridLayout(2, false);
		tGLayoutComp.verticalSpacing = 0;

		tComp.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, false, false));
		tComp.setLayout(tGLayoutComp);
		// Close Button
		Button tCloseB = new Button(tComp, SWT.PUSH);
		tCloseB.setText("Finish and Close");

		GridData tCloseBGData = new GridData(SWT.FILL, SWT.END, false, false);
		tCloseBGData.verticalIndent = 10;
		tCloseBGData.horizontalAlignment = SWT.END;
		tCloseB.setLayoutData(tCloseBGData);

		// Open Button
		Button tOpenB = new Button(tComp, SWT.PUSH);
		tOpenB.setText("Finish and Open");

		GridData tOpenBGData = new GridData(SWT.FILL, SWT.END, false, false);
		tOpenBGData.verticalIndent = 10;
		tOpenBGData.horizontalAlignment = SWT.END;
		tOpenB.setLayoutData(tOpenBGData);

		// The window takes a third of the primary monitor's width and a sixth of its height.
		sPrimaryWidth = pDisplay.getPrimaryMonitor().getBounds().width;
		sPrimaryHeight = pDisplay.getPrimaryMonitor().getBounds().height;

		tShellProgressBar.setSize(sPrimaryWidth / 3, sPrimaryHeight / 6);

		// Centers on the primary monitor: for bounds x=0, width=1920 and a 640-wide window, x = 0
		// + 960 - 320 = 640.
		int tCenterX = pDisplay.getPrimaryMonitor().getBounds().x + pDisplay.getPrimaryMonitor().getBounds().width / 2
				- tShellProgressBar.getSize().x / 2;
		int tCenterY = pDisplay.getPrimaryMonitor().getBounds().y + pDisplay.getPrimaryMonitor().getBounds().height / 2
				- tShellProgressBar.getSize().y / 2;
		tShellProgressBar.setLocation(tCenterX, tCenterY);

		tShellProgressBar.open();

		// One sender instance is shared by the worker thread and both button handlers.
		PFALCommandsSender tIntialVariable = new PFALCommandsSender(pageData, wizardData);

		tCloseB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tShellProgressBar.isVisible()) {
					tShellProgressBar.close();
				}
				tIntialVariable.onConclusion();
				// Closes the whole display, not just this window.
				pDisplay.close();
			}
		});
		tOpenB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tShellProgressBar.isVisible()) {
					tShellProgressBar.close();
				}
				tIntialVariable.onConclusion();
				Reloader tReloader = new Reloader();
				tReloader.loadTelematicsProfile();

			}
		});

		// Both buttons start disabled; the worker enables them only after the last command line is
		// processed.
		tCloseB.setEnabled(false);
		tOpenB.setEnabled(false);

		new Thread(() -> {
			// Reading File
			String tFileNamebyUser = wizardData.get("fileNamebyUser").asText();
			mLogger.debug("Using " + tFileNamebyUser + " to update device");
			Path path = Paths.get(System.getProperty("user.dir"), "data", "wizard", tFileNamebyUser).toAbsolutePath()
					.normalize();
			String filePath = path.toString();

			try (BufferedReader tReader = new BufferedReader(new FileReader(filePath))) {

				// Counting is a separate pass with the same test as the loop below. The total is
				// zero only when no line qualifies, so the percentage division is never reached
				// with a zero divisor.
				int tTotalLines = countLines(filePath);
				int tCurrentLine = 0;
				int tProcessLineN = 0;
				int tLineChecker = 0;
				boolean[] tDisableOrEnableUpdateButton = { true };
				String tLine;

				while ((tLine = tReader.readLine()) != null) {
					// A command line is longer than two characters and starts with '$'; other
					// lines are skipped but still count toward the 20-line limit below.
					if (tLine.length() > 2 && tLine.charAt(0) == '$') {
						tProcessLineN = tProcessLineN + 1;
						mLogger.debug(tProcessLineN + " : " + tLine);

						String tCommand = tLine;
						String tResult = tIntialVariable.start(tCommand); // Initiate start begins process

						// Reset on every command, so tLineChecker counts lines read since the last
						// command, including that command's own line.
						tLineChecker = 0;

						// "ERROR" and "UNDEFINED" from start end the loop; the error dialog and
						// window close run later on the UI thread.
						if (tResult.equals("ERROR")) {
							pDisplay.asyncExec(() -> {
								MessageDialog.openError(null, "Error ",
										"Selected device does not support PFAL Command below\n \n" + tCommand);

								tShellProgressBar.close();
							});
							break;

						} else if (tResult.equals("UNDEFINED")) {
							pDisplay.asyncExec(() -> {
								MessageDialog.openError(null, "Error ", "Selected device does not support update");

								tShellProgressBar.close();
								tIntialVariable.onConclusion();
							});
							break;
						}

						// Update progress value
						int[] tProgressValueP = { tProcessLineN * 100 / tTotalLines };

						int tFinalProcessL = tProcessLineN;

						// After the last command, the flag drops, so the block below enables both
						// buttons on this same pass.
						if (tFinalProcessL == tTotalLines) {
							tDisableOrEnableUpdateButton[0] = false;
						}

						pDisplay.asyncExec(() -> {
							if (!tProBar.isDisposed() && !tLabelProgressBar.isDisposed()
									&& !tShellProgressBar.isDisposed()) {
								// Update the progress bar and label here...
								tProBar.setSelection(tProgressValueP[0]);
								tLabelProgressBar.setText(tFinalProcessL + "/" + tTotalLines);
							}
						});

					}

					tLineChecker++;
					// With 20 lines read and no command among them, the run stops. That is 20
					// non-command lines at the file start, or 19 after a command, since the
					// command line itself counts as 1.
					if (tLineChecker == 20) {
						pDisplay.asyncExec(() -> {
							{
								MessageDialog.openError(null, "Error ", "No configuration found\n \n");
								tShellProgressBar.close();
							}
						});
						break;
					} else {
						mLogger.debug("Searching for valid PFAL commands retries " + tLineChecker);
					}

					// The button state is re-posted after every line read, whether or not it was a
					// command.
					if (tDisableOrEnableUpdateButton[0]) {
						pDisplay.asyncExec(() -> {
							tCloseB.setEnabled(false);
							tOpenB.setEnabled(false);
						});

					} else {
						pDisplay.asyncExec(() -> {
							tCloseB.setEnabled(true);
							tOpenB.setEnabled(true);
						});
					}
					// 200 ms pause after every line read, including skipped ones.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}).start();

	}

	// Count the command lines (starting with '$') in the text file
	private static int countLines(String pFilePath) throws IOException {
		try (BufferedReader tReaderB = new BufferedReader(new FileReader(pFilePath))) {
			int tCountLine = 0;
			String tLineRead;
			while ((tLineRead = tReaderB.readLine()) != null) {
				if (tLineRead.length() > 2) {
					if (tLineRead.charAt(0) == '$') {
						tCountLine++;
					}
				}
			}
			return tCountLine;
		}
	}

}
