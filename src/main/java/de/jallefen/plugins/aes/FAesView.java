/*
 * An SWT window that lets the user enter the current AES encryption and decryption keys as hex
 * text and sends them to an FAesControl. Each edit to a current-key field is checked for exactly
 * 32 hex digits. A valid entry is turned into 16 bytes, stored in mAesKeyEnc or mAesKeyDec, and
 * both arrays go to the control together through setAESKeys. The filter and CBC check boxes and
 * the Sync button pass their state straight to the control. The new-key fields and the change
 * button are created disabled, and their listeners only recolour the field.
 */
package de.jallefen.plugins.aes;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.view.widgets.FCompoundGroup;
import de.jallefen.view.widgets.FSimpleView;
import de.jallefen.view.widgets.ICollapsedListener;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Implements ICollapsedListener so it can record the collapsed state of mKeyGroup in the view's
 * config node.
 */
public class FAesView extends FSimpleView implements ICollapsedListener {


	private FCompoundGroup	mKeyGroup;
	private StyledText		mTxtHexKeyEnc;
	private StyledText		mTxtHexKeyDec;
	private StyledText		mTxtHexKeyEncNew;
	private StyledText		mTxtHexKeyDecNew;
	private Button			mBtnEnableFiltering;
	private Button			mBtnEnableCBC;
	/**
	 * Only upper-case hex is accepted, so each listener upper-cases the text before matching. The
	 * + also rejects an empty string, and the length of 32 is checked separately.
	 */
	private final Pattern mHexPattern = Pattern.compile("^[0-9A-F]+$");

	/**
	 * 16 bytes, matching 32 hex digits. The array is replaced as a whole by hexToBytes each time
	 * the encryption field holds a valid key, and is never changed element by element.
	 */
	private byte[] mAesKeyEnc = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private byte[] mAesKeyDec = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	
	private final boolean mAllowKeyChange = false;

	/**
	 * Creates a new AES filter view
	 *
	 * @param pControl FAesControl
	 */
	public FAesView(FControl pControl, FNode pSaved) {
		// Bordered window with a close button and a title bar.
		super(pControl, pSaved, SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		setText("AES Filter");

		// Only a fresh view, one with no saved node, writes these properties. A restored view
		// keeps the config it was saved with.
		if (pSaved == null) {
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", "aes_filter_show");

		}

		((FSwtApp) FApp.App).getShell().forceFocus();
		((FSwtApp) FApp.App).getShell().forceActive();

		// Sets a minimum width of 185 and effectively no minimum height.
		setMinimumSize(185,1);
	}


	/* (non-Javadoc)
	 * @see de.jallefen.view.widgets.FSimpleView#createContents()
	 */
	protected void createContents() {

		// The outer layout is one column, so the panes, check boxes and buttons stack vertically,
		// 10 pixels apart.
		GridLayout tGridLayout = new GridLayout();
		tGridLayout.numColumns = 1;
		tGridLayout.marginHeight = 3;
		tGridLayout.horizontalSpacing = 0;
		tGridLayout.verticalSpacing = 10;

		GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tGridData.widthHint=300;
		setLayoutData(tGridData);
		setLayout(tGridLayout);


		// Two-column pane so that each label sits to the left of its hex field.
		Composite tFilePane = new Composite(this, SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 5;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tFilePane.setLayout(tGridLayout);
		tFilePane.setLayoutData(tGridData);

		// cur. HexKeyEnc:
		Label tLblCharKey = new Label(tFilePane, SWT.NONE);
		tLblCharKey.setText("cur. HexKeyEnc");



		mTxtHexKeyEnc = new StyledText(tFilePane, SWT.SINGLE | SWT.BORDER);
		mTxtHexKeyEnc.setBackground(FColors.WHITE );
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGridData.widthHint=200;
		mTxtHexKeyEnc.setLayoutData(tGridData);
		// The listeners are added only at the end of createContents, after these default texts are
		// set, so each field stays white until the user first edits it.
		mTxtHexKeyEnc.setText("00000000000000000000000000000000");


		// cur. HexKeyDec:

		Label tLblHexKey = new Label(tFilePane, SWT.NONE);
		tLblHexKey.setText("cur. HexKeyDec");

		mTxtHexKeyDec = new StyledText(tFilePane, SWT.SINGLE | SWT.BORDER);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		mTxtHexKeyDec.setLayoutData(tGridData);
		mTxtHexKeyDec.setBackground(FColors.WHITE );
		mTxtHexKeyDec.setText("00000000000000000000000000000000");


		// Enable Filtering:
		mBtnEnableFiltering = new Button(this, SWT.CHECK);
		mBtnEnableFiltering.setText("Activate filter");
		// Starts from the control's current filtering flag rather than a fixed default.
		mBtnEnableFiltering.setSelection(((FAesControl)getControl()).isAesFilteringEnabled());
		mBtnEnableFiltering.addSelectionListener(new SelectionListener() {

			// Both plain and default selection send the same checkbox value, so the control sees
			// the same result however the box is toggled.
			public void widgetSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).setAesFilteringEnabled(mBtnEnableFiltering.getSelection());
			}


			public void widgetDefaultSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).setAesFilteringEnabled(mBtnEnableFiltering.getSelection());
			}

		});

		// CBC/EBC mode:
		mBtnEnableCBC = new Button(this, SWT.CHECK);
		mBtnEnableCBC.setText("CBC/ !EBC");
		// This box always starts unchecked, and the control's current mode is not read here.
		mBtnEnableCBC.setSelection(false);
		mBtnEnableCBC.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).setCBCEBC(mBtnEnableCBC.getSelection());
			}


			public void widgetDefaultSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).setCBCEBC(mBtnEnableCBC.getSelection());
			}

		});

		// sync..
		Button tBtnSync = new Button(this, SWT.PUSH);
		tBtnSync.setText("Sync (+1)");
		tBtnSync.addSelectionListener(new SelectionListener() {

			// Each press asks the control to adjust sync by exactly 1.
			public void widgetSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).adjustSync(1);
			}


			public void widgetDefaultSelected(SelectionEvent arg0) {
				((FAesControl)getControl()).adjustSync(1);
			}

		});



		Composite tFilePane2 = new Composite(this, SWT.NONE);
		tGridLayout = new GridLayout();
		tGridLayout.numColumns = 2;
		tGridLayout.marginHeight = 0;
		tGridLayout.horizontalSpacing = 5;
		tGridLayout.verticalSpacing = 4;
		tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tFilePane2.setLayout(tGridLayout);
		tFilePane2.setLayoutData(tGridData);

		// new HexKeyEnc:
		Label tLblCharKeyNew = new Label(tFilePane2, SWT.NONE);
		tLblCharKeyNew.setText("new HexKeyEnc");
		
		
		
		mTxtHexKeyEncNew = new StyledText(tFilePane2, SWT.SINGLE | SWT.BORDER);
		mTxtHexKeyEncNew.setBackground(FColors.WHITE );
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tGridData.widthHint=200;
		mTxtHexKeyEncNew.setLayoutData(tGridData);
		mTxtHexKeyEncNew.setText("00000000000000000000000000000000");
		// Disabled, so the user cannot type here and its listener does not fire from user input.
		mTxtHexKeyEncNew.setEnabled(false);


		// new HexKeyDec:

		Label tLblHexKeyNew = new Label(tFilePane2, SWT.NONE);
		tLblHexKeyNew.setText("new HexKeyDec");

		mTxtHexKeyDecNew = new StyledText(tFilePane2, SWT.SINGLE | SWT.BORDER);
		tGridData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		mTxtHexKeyDecNew.setLayoutData(tGridData);
		mTxtHexKeyDecNew.setBackground(FColors.WHITE );
		mTxtHexKeyDecNew.setText("00000000000000000000000000000000");
		mTxtHexKeyDecNew.setEnabled(false);
		
		
		// change keys (disabled, no action):
		Button tBtnExchange = new Button(this, SWT.PUSH);
		tBtnExchange.setText("change Keys");
		// The button is disabled and both of its handlers are empty, so pressing it does nothing.
		tBtnExchange.setEnabled(false);
		tBtnExchange.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent arg0) {
			}


			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

		});

		// Changelistener StyledText HexKeyEnc
		mTxtHexKeyEnc.getContent().addTextChangeListener(new TextChangeListener() {

			@Override
			public void textSet(TextChangedEvent arg0) {
			}

			@Override
			public void textChanging(TextChangingEvent arg0) {
			}

			@Override
			public void textChanged(TextChangedEvent arg0) {
				// The whole check is wrapped in a try block, so any exception during conversion or
				// sending turns the field red instead of escaping from the listener.
				try {
					String tText = mTxtHexKeyEnc.getText().toUpperCase();                      

					// Example: "00112233445566778899aabbccddeeff" becomes upper case, matches the
					// pattern and has length 32, so it is accepted. 31 digits, or a "G" anywhere,
					// goes to the red branch and leaves mAesKeyEnc as it was.
					if(mHexPattern.matcher(tText).matches() && tText.length() == 32) {
						mAesKeyEnc = hexToBytes(tText);
						// Sends both keys even though only the encryption key changed, so the
						// control always receives the latest pair.
						setAESKeys();
						// The field turns green only after the key has been stored and sent. If an
						// exception happens first, the catch turns it red instead.
						mTxtHexKeyEnc.setBackground(FColors.GREEN);
					}
					else {                                          
						mTxtHexKeyEnc.setBackground(FColors.RED);
					}
				}
				catch(Exception te) {
					mTxtHexKeyEnc.setBackground(FColors.RED);
				}

			}
		});

		// Changelistener StyledText HexKeyDec
		mTxtHexKeyDec.getContent().addTextChangeListener(new TextChangeListener() {

			@Override
			public void textSet(TextChangedEvent arg0) {
			}

			@Override
			public void textChanging(TextChangingEvent arg0) {
			}

			@Override
			public void textChanged(TextChangedEvent arg0) {
				try {
					String tText = mTxtHexKeyDec.getText().toUpperCase();                      

					// Same validation as for the encryption field, but a valid entry replaces
					// mAesKeyDec.
					if(mHexPattern.matcher(tText).matches() && tText.length() == 32) {
						mAesKeyDec = hexToBytes(tText);
						setAESKeys();
						mTxtHexKeyDec.setBackground(FColors.GREEN);
					}
					else {                                          
						mTxtHexKeyDec.setBackground(FColors.RED);
					}
				}
				catch(Exception te) {
					mTxtHexKeyDec.setBackground(FColors.RED);
				}

			}
		});

		// Changelistener StyledText new HexKeyEnc
		mTxtHexKeyEncNew.getContent().addTextChangeListener(new TextChangeListener() {

			@Override
			public void textSet(TextChangedEvent arg0) {
			}

			@Override
			public void textChanging(TextChangingEvent arg0) {
			}

			@Override
			public void textChanged(TextChangedEvent arg0) {
				try {
					String tText = mTxtHexKeyEncNew.getText().toUpperCase();                      

					// Only recolours the field; no key is stored or sent to the control.
					if(mHexPattern.matcher(tText).matches() && tText.length() == 32) {
						mTxtHexKeyEncNew.setBackground(FColors.GREEN);
					}
					else {
						mTxtHexKeyEncNew.setBackground(FColors.RED);
					}
				}
				catch(Exception te) {
					mTxtHexKeyEncNew.setBackground(FColors.RED);
				}

			}
		});
		

		// Changelistener StyledText new HexKeyDec
		mTxtHexKeyDecNew.getContent().addTextChangeListener(new TextChangeListener() {

			@Override
			public void textSet(TextChangedEvent arg0) {
			}

			@Override
			public void textChanging(TextChangingEvent arg0) {
			}

			@Override
			public void textChanged(TextChangedEvent arg0) {
				try {
					String tText = mTxtHexKeyEncNew.getText().toUpperCase();                      

					if(mHexPattern.matcher(tText).matches() && tText.length() == 32) {
						mTxtHexKeyEncNew.setBackground(FColors.GREEN);
					}
					else {
						mTxtHexKeyEncNew.setBackground(FColors.RED);
					}
				}
				catch(Exception te) {
					mTxtHexKeyEncNew.setBackground(FColors.RED);
				}

			}
		});


		// Sizes the window to fit the widgets created above.
		pack();
		forceActive();

	}

	/**
	 * Hands both current key arrays to the control in one call. The listeners call it after
	 * replacing either array.
	 */
	public void setAESKeys() {

		((FAesControl)getControl()).setAesKey(mAesKeyEnc,mAesKeyDec);

	}

	/**
	 * Each pair of characters is read as one base-16 byte. For example, "A5" parses to 165, and
	 * the cast to byte gives -91. With an odd length the last character is dropped. Callers pass
	 * only 32-character strings, which give 16 bytes.
	 */
	private static byte[] hexToBytes(String pHex) {
		byte[] tBytes = new byte[pHex.length() / 2];
		for (int i = 0; i < tBytes.length; i++) {
			tBytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
		}
		return tBytes;
	}
	/* (non-Javadoc)
	 * @see de.jallefen.view.widgets.FSimpleView#clear()
	 */
	public void clear() {
		((FAesControl) getControl()).resetValues();
		// Resets the control's values first, then calls update() on this view.
		update();
	}

	/**
	 * Stores "1" under keyview:collapsed only when the collapsed group is mKeyGroup. Other groups
	 * are ignored.
	 */
	public void collapsed(FCompoundGroup pGroup) {
		if (pGroup.equals(mKeyGroup)) {
			getConfigNode().putProperty("keyview:collapsed", "1");
		}
	}

	/**
	 * Stores "0" under keyview:collapsed, mirroring collapsed, again only for mKeyGroup.
	 */
	public void expanded(FCompoundGroup pGroup) {
		if (pGroup.equals(mKeyGroup)) {
			getConfigNode().putProperty("keyview:collapsed", "0");
		}
	}

}
