/*
 * Lets the user pick a serial port from a read-only drop-down filled with the names FSerialPort
 * reports, and records the choice in the shared wizard JSON under "selectedComPort". onNext will
 * not advance without a choice. It closes any port stored earlier under that name, opens a new one
 * at 115200 baud and keeps it in StorageObject keyed by the port name. onPrevious clears the
 * choice.
 */
package de.jallefen.plugins.wizard.pages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.serial.EBaudRates;
import de.jallefen.plugins.port.serial.FSerialPort;
import de.jallefen.plugins.port.serial.FSerialPortSettings;
import de.jallefen.view.widgets.HtmlStyledText;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class PageSerialPortSelection extends BaseWizardPage {

	private Combo mComPortCombo;
	/**
	 * Kept so the listener and onPrevious can write the choice. Both cast it to ObjectNode, so the
	 * wizard data must be a JSON object node.
	 */
	private JsonNode mWizardData;
	private String mSelectedComPort;

	public PageSerialPortSelection(JsonNode pPageData, JsonNode pWizardData) {
		super(pPageData, pWizardData);
		mWizardData = pWizardData;
	}

	@Override
	public void createControls(Composite pParent) {
		super.createControls(pParent);

		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;

		tGridLayout.marginHeight = 0;
		tGridLayout.marginWidth = 0;
		tGridLayout.verticalSpacing = 15;

		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.verticalIndent = 40;

		Composite tContainer = getmContentPane();
		tContainer.setLayout(tGridLayout);
		tContainer.setLayoutData(tGridData);

		// Add Label
		HtmlStyledText tLabel = new HtmlStyledText(tContainer, SWT.NONE);
		tLabel.setHtmlText("Port:");
		tLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		// Create the combo box for selecting the COM port
		mComPortCombo = new Combo(tContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		mComPortCombo.setLayoutData(new GridData(SWT.CENTER));
		String[] tComPort = getAvailableComPorts();
		mComPortCombo.setItems(tComPort);

		// The field starts null, so on first creation nothing is preselected. If the controls are
		// created again after a choice, that choice is shown.
		if (mSelectedComPort != null && !mSelectedComPort.isEmpty()) {
			mComPortCombo.setText(mSelectedComPort);
		}

		mComPortCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field and the wizard data are updated together, so onNext and the stored
				// JSON agree on the chosen port.
				mSelectedComPort = mComPortCombo.getText();
				((ObjectNode) mWizardData).put("selectedComPort", mSelectedComPort);
			}
		});
	}

	// This method gets the list of available COM port
	private String[] getAvailableComPorts() {
		String[] tPortList = FSerialPort.getPortNames();
		return tPortList;
	}

	@Override
	public boolean onNext() {
		if (mSelectedComPort == null || mSelectedComPort.isEmpty()) {
			MessageDialog.openError(null, "Selected port ", "Please select a COM port");
			return false;
		}

		try {

			// a port opened on an earlier visit of this page is closed before it is opened again
			FSerialPort tEarlierPort = (FSerialPort) StorageObject.removeObject(mSelectedComPort);
			if (tEarlierPort != null) {
				tEarlierPort.closePort();
			}

			FSerialPort tPort = new FSerialPort();
			tPort.setSettings(new FSerialPortSettings(new FNode("porttype")));
			tPort.setPortName(mSelectedComPort);
			((FSerialPortSettings) tPort.getSettings()).setPortName(mSelectedComPort);
			((FSerialPortSettings) tPort.getSettings()).setBaudRate(EBaudRates.BR_115200);
			tPort.openPort();

			// Keyed by port name, so the next onNext for the same port finds this instance and
			// closes it before reopening.
			StorageObject.setObject(mSelectedComPort, tPort);
			return true;
		} catch (Exception e) {
			// Port is already in use, show an error dialog to the user
			MessageDialog.openError(null, "Selected port ",
					mSelectedComPort + " is already in use. Please select an available port.");
			// Any exception from settings or opening ends here, not only a busy port, and the
			// wizard stays on this page.
			return false;
		}
	}

	@Override
	public boolean onPrevious() {
		// An empty string rather than null is stored, so the key stays in the wizard data with an
		// empty value.
		mSelectedComPort = "";
		((ObjectNode) mWizardData).put("selectedComPort", String.valueOf(mSelectedComPort));
		return true;
	}
}
