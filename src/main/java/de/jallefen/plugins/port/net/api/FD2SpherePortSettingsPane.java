/*
 * SWT pane that edits the port's settings. createContent builds four labelled text fields from the
 * current values, and each key release pushes that field's text into the settings and refreshes
 * both captions. Empty text is never written, so clearing a field keeps the last non-empty value.
 * portConnected disables the address, user and password fields while connected, but the device
 * field stays editable.
 */
package de.jallefen.plugins.port.net.api;

import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FAbstractSettingsPane;
import de.jallefen.plugins.port.FPortItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FD2SpherePortSettingsPane extends FAbstractSettingsPane  {

	Text mCbAddress;
	Label mLblAddress;
	Text mUser;
	Text mPass;
	Label mLbUser;
	Label mLbPass;
	Label mLbDevice;
	Text mDevice;
	
	/**
	 * Assigned in createContent, and the setX helpers below use it, so createContent must run
	 * before any of them.
	 */
	FD2SpherePortSettings mSettings;
	
	
	public FD2SpherePortSettingsPane(Composite pContainer, FPortItem pItem,
			FAbstractPort pPort) {
		super(pContainer, pItem, pPort);

	}
	
	@Override	
	protected void createContent() {

		mSettings = (FD2SpherePortSettings) mPort.getSettings();
		
		// Each GridData instance is shared: one by all four labels, the other by all four text
		// fields.
		GridData tLeftGrid = new GridData(SWT.FILL, SWT.FILL, true, false);
		GridData tRightGrid = new GridData(SWT.RIGHT, SWT.FILL, true, false);
		tRightGrid.widthHint = 120;

		mLblAddress = new Label(mContainer, SWT.NONE);
		mLblAddress.setText("API URL");
		mLblAddress.setLayoutData(tLeftGrid);
		mCbAddress = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
		// String.valueOf shows a null setting as the text "null" instead of failing.
		mCbAddress.setText(String.valueOf(mSettings.getAddress()));
		mCbAddress.setLayoutData(tRightGrid);


		mLbUser = new Label(mContainer, SWT.NONE);
		mLbUser.setText("User");
		mLbUser.setLayoutData(tLeftGrid);
		mUser = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
		mUser.setText(String.valueOf(mSettings.getUser()));
		mUser.setLayoutData(tRightGrid);
		
		mLbPass = new Label(mContainer, SWT.NONE);
		mLbPass.setText("Password");
		mLbPass.setLayoutData(tLeftGrid);
		mPass = new Text(mContainer, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		mPass.setText(String.valueOf(mSettings.getPass()));
		mPass.setLayoutData(tRightGrid);
		
		mLbDevice= new Label(mContainer, SWT.NONE);
		mLbDevice.setText("DeviceIMEI");
		mLbDevice.setLayoutData(tLeftGrid);
		mDevice= new Text(mContainer, SWT.BORDER | SWT.SINGLE);
		mDevice.setText(String.valueOf(mSettings.getDevice()));
		mDevice.setLayoutData(tRightGrid);


		
		

		// keyPressed is left empty, so the settings follow the field on every key release.
		mCbAddress.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent pE) {

			
				
			}

			@Override
			public void keyReleased(KeyEvent pE) {
				
				setAddress(mCbAddress);

			}
		});
		
		mUser.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent pE) {

			
				
			}

			@Override
			public void keyReleased(KeyEvent pE) {
				
				setUser(mUser);

			}
		});
		mPass.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent pE) {

			
				
			}

			@Override
			public void keyReleased(KeyEvent pE) {
				
				setPass(mPass);

			}
		});
		mDevice.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent pE) {

			
				
			}

			@Override
			public void keyReleased(KeyEvent pE) {
				
				setDevice(mDevice);

			}
		});
		
		// Writes the displayed values back once, which also sets the captions before the user
		// types.
		setAddress(mCbAddress);
		setUser(mUser);
		setPass(mPass);
		setDevice(mDevice);
		
		setCaption();
		mContainer.layout(true);
	
	}
	
	

	/**
	 * The uplink caption gets the readable port type plus the address, and the port item gets the
	 * short form. This runs after every accepted edit, including user, password and device edits.
	 */
	void setCaption()
	{

		mPort.getUpLink().setCaption( mPort.getPortType().getReadableCaption() + "\n  D2SPHERE @ " + mSettings.getAddress());
		mPortItem.setCaption("D2SPHERE @ " + mSettings.getAddress());



	}


	@Override
	protected void deleteContent() {

		mCbAddress.dispose();
		mLblAddress.dispose();
		mCbAddress.dispose();
		mLblAddress.dispose();
		mLbUser.dispose();
		mUser.dispose();
		mLbPass.dispose();
		mPass.dispose();
		mLbDevice.dispose();
		mDevice.dispose();

	}
	/**
	 * Like the other three helpers, this ignores empty text and otherwise stores the value and
	 * refreshes the captions.
	 */
	void setDevice(Text pDevice) {
		if (!pDevice.getText().isEmpty()){
			mSettings.setDevice(pDevice.getText());
			setCaption();
			
			}
	}
	
	
	void setPass(Text pPass) {
		if (!pPass.getText().isEmpty()){
			mSettings.setPass(pPass.getText());
			setCaption();
			
			}
	}
	
	void setUser(Text pUser) {
		if (!pUser.getText().isEmpty()){
			mSettings.setUser(pUser.getText());
			setCaption();
			
			}
	}
	
	void setAddress(Text pAddress) {
		if (!pAddress.getText().isEmpty()){
			mSettings.setAddress(pAddress.getText());
			setCaption();
			
			}
	}
	@Override
	protected void portConnected(boolean pIsConnected) {

		mCbAddress.setEnabled(!pIsConnected);
		mUser.setEnabled(!pIsConnected);
		mPass.setEnabled(!pIsConnected);
	}

	
}
