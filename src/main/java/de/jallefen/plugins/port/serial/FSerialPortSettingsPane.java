/*
 * Builds an SWT settings pane for one serial port: a label and a read-only combo for each of port,
 * baud, data bits, parity, stop bits and flow control, plus DTR and RTS check boxes, all filled
 * from the port's FSerialPortSettings. Every user change goes through one shared Selection
 * listener to a setter that first applies the value to the live FSerialPort and then stores it in
 * the settings. The port combo is refilled and sorted by sortPorts() when the pane is built and
 * whenever it is clicked or typed on. createContent() and deleteContent() create and dispose the
 * same widget set.
 */
package de.jallefen.plugins.port.serial;

import de.jallefen.plugins.port.FAbstractSettingsPane;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.project.workbench.util.compare.FSerialPortComparator;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class FSerialPortSettingsPane extends FAbstractSettingsPane {

	Combo mCbPortName;
	Combo mCbBaudRate;
	Combo mCbDataBits;
	Combo mCbParity;
	Combo mCbStopBits;
	Combo mCbFlowControl;
	Label mLblPortName;
	Label mLblBaudRate;
	Label mLblDataBits;
	Label mLblParity;
	Label mLblStopBits;
	Label mLblFlowControl;
	Button mBtnRTS;
	Button mBtnDTR;
	
	
	public FSerialPortSettingsPane(Composite pContainer, FPortItem pItem, FSerialPort pPort) {
		super(pContainer, pItem, pPort);	
	}
	
	@Override
	protected void createContent() {
		// The settings are read only here, to set the starting selections; later changes flow the
		// other way, from widgets into the settings.
		FSerialPortSettings tSettings = (FSerialPortSettings)mPort.getSettings();	
		
		// One GridData object is shared by every label and another by every combo, so a change to
		// either alters all rows at once.
		GridData tLeftGrid  = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridData tRightGrid = new GridData(SWT.END, SWT.FILL, false, false);
		tRightGrid.widthHint = 120;
	    
		mLblPortName = new Label(mContainer, SWT.NONE);
		mLblPortName.setText("Port");
		mLblPortName.setLayoutData(tLeftGrid);
		mCbPortName = new Combo(mContainer, SWT.READ_ONLY);
		// The combo text is still empty, so sortPorts() selects the first listed port; if no port
		// exists it shows an error box and leaves the combo empty.
		sortPorts();
		if (mCbPortName.indexOf(tSettings.getPortName()) < 0 && tSettings.getPortName().length() > 0) mCbPortName.add(tSettings.getPortName()); // keep a saved port that isn't listed (unplugged, a pty)
		// Falls back to index 0 when the saved name is absent. For example, saved "COM7" with
		// listed ports [COM1, COM3] is appended at index 2 and selected.
		mCbPortName.select(mCbPortName.indexOf(tSettings.getPortName()) >= 0 ? mCbPortName.indexOf(tSettings.getPortName()) : 0);
		mCbPortName.setLayoutData(tRightGrid);
		
		mLblBaudRate = new Label(mContainer, SWT.NONE);
		mLblBaudRate.setText("Baud");
		mLblBaudRate.setLayoutData(tLeftGrid);
		mCbBaudRate = new Combo(mContainer, SWT.READ_ONLY);
		mCbBaudRate.setItems(EBaudRates.valuesAsString());
		// Selecting by ordinal relies on valuesAsString() listing the constants in declaration
		// order; the setters below rely on the same order when they map a selection index back
		// through values().
		mCbBaudRate.select(tSettings.getBaudRate().ordinal());
		mCbBaudRate.setLayoutData(tRightGrid);
		
		mLblDataBits = new Label(mContainer, SWT.NONE);
		mLblDataBits.setText("Data bits");
		mLblDataBits.setLayoutData(tLeftGrid);
		mCbDataBits = new Combo(mContainer, SWT.READ_ONLY);
		mCbDataBits.setItems(EDataBits.valuesAsString());
		mCbDataBits.select(tSettings.getDataBits().ordinal());
		mCbDataBits.setLayoutData(tRightGrid);
		
		mLblParity = new Label(mContainer, SWT.NONE);
		mLblParity.setText("Parity");
		mLblParity.setLayoutData(tLeftGrid);
		mCbParity = new Combo(mContainer,  SWT.FLAT | SWT.READ_ONLY);
		mCbParity.setItems(EParity.valuesAsString());
		mCbParity.select(tSettings.getParity().ordinal());
		mCbParity.setLayoutData(tRightGrid);
		
		mLblStopBits = new Label(mContainer, SWT.NONE);
		mLblStopBits.setText("Stop bit");
		mLblStopBits.setLayoutData(tLeftGrid);
		mCbStopBits = new Combo(mContainer, SWT.FLAT | SWT.READ_ONLY);
		mCbStopBits.setItems(EStopBits.valuesAsString());
		mCbStopBits.select(tSettings.getStopBits().ordinal());
		mCbStopBits.setLayoutData(tRightGrid);
		
		mLblFlowControl = new Label(mContainer, SWT.NONE);
		mLblFlowControl.setText("Control");
		mLblFlowControl.setLayoutData(tLeftGrid);
		mCbFlowControl = new Combo(mContainer, SWT.FLAT | SWT.READ_ONLY);
		mCbFlowControl.setItems(EFlowControl.valuesAsString());
		mCbFlowControl.select(tSettings.getFlowControl().ordinal());
		mCbFlowControl.setLayoutData(tRightGrid);
		
		mBtnDTR = new Button(mContainer, SWT.CHECK);
		mBtnDTR.setText("DTR On");
		mBtnDTR.setSelection(tSettings.isDtr());
		
		mBtnRTS = new Button(mContainer, SWT.CHECK);
		mBtnRTS.setText("RTS On");
		mBtnRTS.setSelection(tSettings.isRts());
		
	    // A single listener serves all eight widgets and picks the setter by comparing the event's
	    // widget by identity.
	    Listener tListener = new Listener(){
			@Override
			public void handleEvent(Event event) {
				Widget tComp = event.widget;
				if (tComp == mCbPortName){
					// Set port name ...
					setPortname(mCbPortName);
				} else if (tComp == mCbBaudRate){
					setBaudRate(mCbBaudRate);
				} else if (tComp == mCbDataBits){
					// Set data bits ..
					setDataBits(mCbDataBits);
				} else if (tComp == mCbParity){
					// Set parity ..
					setParity(mCbParity);
				} else if (tComp == mCbStopBits){
					// set stop bits ..
					setStopBits(mCbStopBits);
				} else if (tComp == mCbFlowControl){
					// set flow control ..
					setFlowControl(mCbFlowControl);
				} else if (tComp == mBtnRTS){
					// set RTS ..
					setRts(mBtnRTS.getSelection());
				} else if (tComp == mBtnDTR){
					// set DTR ...
					setDtr(mBtnDTR.getSelection());
				} 
			}
	    };
		// Only user actions raise Selection events; the select() calls above raise none.
		mCbPortName.addListener(SWT.Selection, tListener);
		mCbBaudRate.addListener(SWT.Selection, tListener);
		mCbDataBits.addListener(SWT.Selection, tListener);
		mCbParity.addListener(SWT.Selection, tListener);
		mCbStopBits.addListener(SWT.Selection, tListener);
		mCbFlowControl.addListener(SWT.Selection, tListener);
		mBtnDTR.addListener(SWT.Selection, tListener);
		mBtnRTS.addListener(SWT.Selection, tListener);
		
		// Refreshes the port list whenever the port combo is clicked or a key is pressed on it
		class Listener implements MouseListener, KeyListener {

			@Override
			public void mouseDoubleClick(MouseEvent pEvent) {				
			}

			@Override
			public void mouseDown(MouseEvent pEvent) {
				// Rebuilding the list on mouse-down picks up ports plugged in since the pane was
				// built.
				sortPorts();
			}

			@Override
			public void mouseUp(MouseEvent pEvent) {				
			}

			@Override
			public void keyPressed(KeyEvent pEvent) {
				sortPorts();
			}

			@Override
			public void keyReleased(KeyEvent pEvent) {				
			}			
		}	
		
		// This Listener is the local mouse/key class declared just above, which hides the SWT
		// Listener type from here to the end of the method.
		Listener tKMListener = new Listener();
		mCbPortName.addMouseListener(tKMListener);
		mCbPortName.addKeyListener(tKMListener);
		
		// The programmatic selection raised no event, so the chosen port name is pushed to the
		// settings and captions explicitly.
		setPortname(mCbPortName);
		
		mContainer.layout(true);
	}

	@Override
	protected void deleteContent() {
		// Disposes each widget created in createContent(); the fields still refer to the disposed
		// widgets until createContent() runs again.
		mCbPortName.dispose();
		mCbBaudRate.dispose();
		mCbDataBits.dispose();
		mCbParity.dispose();
		mCbStopBits.dispose();
		mCbFlowControl.dispose();
		mLblPortName.dispose();
		mLblBaudRate.dispose();
		mLblDataBits.dispose();
		mLblParity.dispose();
		mLblStopBits.dispose();
		mLblFlowControl.dispose();
		mBtnRTS.dispose();
		mBtnDTR.dispose();
	}
	
	/**
	 * Stores the combo text as the port name and shows it in two captions; the uplink caption gets
	 * a "Serial Port" line above the name.
	 */
	void setPortname(Combo pPortname){
		((FSerialPortSettings)mPort.getSettings()).setPortName(pPortname.getText());
		mPort.getUpLink().setCaption("Serial Port\n" + pPortname.getText());
		mPortItem.setCaption(mCbPortName.getText());		
	}
	
	/**
	 * The port is changed first; if it throws IOException the settings keep the old rate and an
	 * error dialog is shown, while the combo keeps showing the new choice.
	 */
	void setBaudRate(Combo pBaudRate){
		try {
			((FSerialPort)mPort).setBaudRate(EBaudRates.values()[pBaudRate.getSelectionIndex()].getValue());
			((FSerialPortSettings)mPort.getSettings()).setBaudRate(EBaudRates.values()[ pBaudRate.getSelectionIndex()]);
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "Baud Rate setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * Same order as setBaudRate: the live port first, then the stored settings, which are skipped
	 * on IOException.
	 */
	void setFlowControl(Combo pFlowControl){
		try {
			((FSerialPort)mPort).setFlowControl(EFlowControl.values()[pFlowControl.getSelectionIndex()].getValue());
			((FSerialPortSettings)mPort.getSettings()).setFlowControl(EFlowControl.values()[pFlowControl.getSelectionIndex()]);
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "Flow Control setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * Parity follows the same port-then-settings order, with the combo index mapped through
	 * EParity.values().
	 */
	void setParity(Combo pParity){
		try {
			((FSerialPort)mPort).setParity(EParity.values()[pParity.getSelectionIndex()].getValue());
			((FSerialPortSettings)mPort.getSettings()).setParity(EParity.values()[pParity.getSelectionIndex()]);					
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "Parity setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * Data bits are applied the same way, indexing EDataBits.values() by the combo selection.
	 */
	void setDataBits(Combo pDataBits){
		try {
			((FSerialPort)mPort).setDataBits(EDataBits.values()[pDataBits.getSelectionIndex()].getValue());
			((FSerialPortSettings)mPort.getSettings()).setDataBits(EDataBits.values()[pDataBits.getSelectionIndex()]);
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "Data Bits setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * Stop bits are applied the same way, indexing EStopBits.values() by the combo selection.
	 */
	void setStopBits(Combo pStopBits){
		try {
			((FSerialPort)mPort).setStopBits(EStopBits.values()[pStopBits.getSelectionIndex()].getValue());
			((FSerialPortSettings)mPort.getSettings()).setStopBits(EStopBits.values()[pStopBits.getSelectionIndex()]);
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "Stop Bits setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * The value is the check box state; the settings change only after setRTS succeeds.
	 */
	void setRts(boolean pRts){
		try {
			((FSerialPort)mPort).setRTS(pRts);
			((FSerialPortSettings)mPort.getSettings()).setRts(pRts);
		} catch (IOException tEx){
			MessageDialog.openError(new Shell(), "RTS setup faild !", tEx.getMessage());
		}
	}
	
	/**
	 * Mirrors setRts for the DTR line.
	 */
	void setDtr(boolean pDtr){
		try {
			((FSerialPort)mPort).setDTR(pDtr);
			((FSerialPortSettings)mPort.getSettings()).setDtr(pDtr);
		} catch (IOException tEx) {
			MessageDialog.openError(new Shell(), "DTR setup faild !", tEx.getMessage());
		}
	}

	@Override
	protected void portConnected(boolean pIsConnected) {
		// Only the port name is locked while connected; the other settings stay editable and are
		// applied to the open port at once.
		mCbPortName.setEnabled(!pIsConnected);
	}
	
	/**
	 * This function sorts all available port names and displays them in the combo box.
	 */
	final void sortPorts() {
		// Collect all serial port names...
		final String[] tPortNames = FSerialPort.getPortNames();
		
		// With no ports found, the method returns before touching the combo, so its previous items
		// and selection remain.
		if (tPortNames.length == 0) {
			// we found no serial port...
			final MessageBox messageBox = new MessageBox(mContainer.getShell(), SWT.ICON_ERROR);
			messageBox.setText("Error");
			messageBox.setMessage("No serial port found!");
			messageBox.open();
			return;
		}
		
		// Replace Null by 'unknown'
		for (int i=0; i < tPortNames.length; i++){
			// Nulls become "unknown" so that the comparator and setItems get only non-null names.
			if (tPortNames[i] == null){
				tPortNames[i] = "unknown";
			}
		}
		
		// Sort Port Names...
		Arrays.sort(tPortNames, new FSerialPortComparator());
		
		// Store all settings before create the new list ... 
		String tOldPort = mCbPortName.getText(); 

		// Create the new list...
		mCbPortName.setItems(tPortNames);
		// A current name that has vanished from the system list, but is not empty, is appended so
		// that the user's choice survives the refresh.
		if (mCbPortName.indexOf(tOldPort) < 0 && tOldPort.length() > 0) mCbPortName.add(tOldPort);
		
		// Restore the old settings...
		final int tIndex = mCbPortName.indexOf(tOldPort);
		// Example: old "COM3" with new list [COM1, COM4] gives [COM1, COM4, COM3], and index 2 is
		// selected. No Selection event is raised, so the settings are not rewritten here.
		mCbPortName.select((tIndex < 0) ? 0 : tIndex );
	}

	
}
