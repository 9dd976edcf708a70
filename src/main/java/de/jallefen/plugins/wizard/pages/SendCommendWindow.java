/*
 * JFace title-area dialog that counts the '$' command lines in the file named by "fileNamebyUser"
 * under user.dir/data/wizard. A background thread sends them one by one through a
 * PFALCommandsSender, updating a label and progress bar via asyncExec. The OK and Cancel buttons
 * are relabelled as the two finish actions. Each finish action sets a volatile stop flag, which
 * the worker checks between commands, then concludes the sender. The sender is created in
 * createDialogArea, so the button handlers depend on the dialog area having been built.
 */
package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class SendCommendWindow extends TitleAreaDialog {

	private Composite tCom;
	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
	JsonNode pageData, wizardData;
	PFALCommandsSender tIntialVariable;
	/**
	 * Written by the button handlers on the UI thread and read by the worker; volatile makes the
	 * change visible to the worker.
	 */
	private volatile boolean mStopSending;
	
	public SendCommendWindow(Shell parentShell , JsonNode pPageData, JsonNode pWizardData) {
		super(parentShell);
		pageData=pPageData;
		wizardData=pWizardData;
	}

	/**
	 * Same qualifying test as the sending loop; read failures come out as RuntimeException.
	 */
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
		} catch (IOException pE) {
			throw new RuntimeException(pE);
		}
	}

	@Override
	protected Control createContents(Composite pParent) {
		// The superclass builds the dialog area and button bar first, so the buttons exist when
		// they are relabelled below.
		Control tContents = super.createContents(pParent);
		// Update the dialog title
		getShell().setText(FApp.App.getVersion().getName());
		setTitle("Sending Commands");
		setMessage("Please wait to complete the process.", IMessageProvider.INFORMATION);
		getButton(IDialogConstants.OK_ID).setText("Finish and Close");
		getButton(IDialogConstants.CANCEL_ID).setText("Finish and Open");
		 
		// Packs to preferred size, then centers on the app's monitor: for a screen at x=0, 1920
		// wide, and a 600-wide dialog, x = (1920 - 600) / 2 = 660.
		getShell().pack();
		Point tSize = getShell().getSize();
		Rectangle tScreen = ((FSwtApp) FApp.App).getMonitor().getBounds();
		getShell().setBounds(tScreen.x + (tScreen.width - tSize.x) / 2, tScreen.y + (tScreen.height - tSize.y) / 2,
				tSize.x, tSize.y);
		return tContents;
	};

	@Override
	protected Control createDialogArea(Composite pParent) {
		Composite tContainer = (Composite) super.createDialogArea(pParent);

		// Create a new Composite inside the dialog area for the custom content
		Composite tContent = new Composite(tContainer, SWT.NONE);
		GridLayout tGridLayout = new GridLayout(2, false);
		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tContent.setLayout(tGridLayout);
		tContent.setLayoutData(tGridData);

		// Bordered panel holding the progress label and bar
		tCom = new Composite(tContent, SWT.BORDER);
		GridLayout tGridLayoutCom = new GridLayout(1, true);
		tCom.setLayout(tGridLayoutCom);

		GridData tGridDataCom = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridDataCom.horizontalSpan = 2;
		tCom.setLayoutData(tGridDataCom);

		// Progress Bar Label
		Label tLabelProgressBar = new Label(tCom, SWT.FILL);
		tLabelProgressBar.setAlignment(SWT.CENTER);
		GridData tLabelGData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tLabelGData.verticalIndent = 0;
		tLabelProgressBar.setLayoutData(tLabelGData);

		// Progress Bar
		ProgressBar tProBar = new ProgressBar(tCom, SWT.NONE);
		tProBar.setSelection(0);
		GridData tProgressBarGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tProBar.setLayoutData(tProgressBarGridData);

		// Start Sending Commands
		 tIntialVariable = new PFALCommandsSender(pageData, wizardData);
		mLogger.debug(wizardData.get("fileNamebyUser").asText());
		String tFileNamebyUser = wizardData.get("fileNamebyUser").asText();
		Path path = Paths.get(System.getProperty("user.dir"), "data", "wizard", tFileNamebyUser).toAbsolutePath()
				.normalize();
		String filePath = path.toString();

		int tTotalLines = 0;
		try {
			tTotalLines = countLines(filePath);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}

		// Shows the command total before any sending starts.
		tLabelProgressBar.setText("You've set " + tTotalLines + " Commands.");
		 int finalTTotalLines = tTotalLines;
		 int finalTTotalLines1 = tTotalLines;
// The file name "Cancelled.txt" skips sending entirely and closes the dialog's shell on the UI
// thread.
if(tFileNamebyUser.equals("Cancelled.txt")) {
	pParent.getDisplay().asyncExec(() ->{
				pParent.getShell().close();	});
			mLogger.debug("Update has been canceled");
		}else {
			mLogger.debug("Using " + tFileNamebyUser + " to update device");

			new Thread(() -> {

				// A zero total ends the run with an error before any file is read, which also
				// keeps the percentage below from dividing by zero.
				if (finalTTotalLines1 == 0) {
					pParent.getDisplay().asyncExec(() -> {
						{
							MessageDialog.openError(null, "Error ", "No configuration found\n \n");
							pParent.getShell().close();
						}
						;
					});
				} else {

					try (BufferedReader tReader = new BufferedReader(new FileReader(filePath))) {

						int tCurrentLine = 0;
						int tProcessLineN = 0;
						int tLineChecker = 0;
						boolean[] tDisableOrEnableUpdateButton = { true };
						String tLine;

						// The stop flag is checked before each read and again after each start
						// call, so a finish button ends the loop once the current command returns.
						while (!mStopSending && (tLine = tReader.readLine()) != null) {
							if (tLine.length() > 2 && tLine.charAt(0) == '$') {
								tProcessLineN = tProcessLineN + 1;
								mLogger.debug(tProcessLineN + " : " + tLine);

								String tCommand = tLine;
								String tResult = tIntialVariable.start(tCommand); // Initiate start begins process
								if (mStopSending) break;

								tLineChecker = 0;

								// Either failure result stops sending; the dialogs and closing are
								// posted to the UI thread.
								if (tResult.equals("ERROR")) {
									pParent.getDisplay().asyncExec(() -> {
										MessageDialog.openError(null, "Error ",
												"Selected device does not support PFAL Command below\n \n" + tCommand);

										pParent.getShell().close();
									});
									break;

								} else if (tResult.equals("UNDEFINED")) {
									pParent.getDisplay().asyncExec(() -> {
										MessageDialog.openError(null, "Error ", "Selected device does not support update");
										pParent.getShell().close();
										tIntialVariable.onConclusion();
										// For "UNDEFINED", the dialog's close() also runs after
										// its shell is closed.
										close();
									});
									break;
								}

								// Update progress value
								int[] tProgressValueP = { tProcessLineN * 100 / finalTTotalLines };

								int tFinalProcessL = tProcessLineN;

								pParent.getDisplay().asyncExec(() -> {
									// Skipped if the widgets were disposed before this queued
									// update ran.
									if (!tProBar.isDisposed() && !tLabelProgressBar.isDisposed()
											&& !pParent.isDisposed()) {
										// Update the progress bar and label here...
										tProBar.setSelection(tProgressValueP[0]);
										tLabelProgressBar.setText(tFinalProcessL + "/" + finalTTotalLines);

										if (tFinalProcessL == finalTTotalLines) {
											tDisableOrEnableUpdateButton[0] = false;
										}
									}
								});
							}

							tLineChecker++;

							// 200 ms pause after every line read, including skipped ones.
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					} catch (IOException e1) {
						// Read failures are only printed; the dialog stays open.
						e1.printStackTrace();
					}
				}
			}).start();
		}
	return tContainer;
}
	@Override
	protected void okPressed() {
		// Stops the worker, concludes the sender, then closes the whole display.
		mStopSending = true;
		tIntialVariable.onConclusion();
		getShell().getDisplay().close();
	}

	@Override
	protected void cancelPressed() {
		// Stops the worker, concludes the sender, closes only this dialog's shell, then reloads
		// the telematics profile.
		mStopSending = true;
		tIntialVariable.onConclusion();
		getShell().close();
		Reloader tReloader = new Reloader();
		tReloader.loadTelematicsProfile();
	}

}
