/*
 * SWT pane that edits the address and port number of a net port's settings. createContent builds a
 * combo filled with "all", loopback and the local host's addresses, plus a digits-only port field,
 * and selects the stored address. It adds that address at the top if it is not in the list. Edits
 * are written straight into the settings through setAddress and setPortNumber, which also refresh
 * the uplink and port item captions. portConnected locks both inputs while the port is connected,
 * and deleteContent disposes the four widgets.
 */
package de.jallefen.plugins.port.net;

import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FAbstractSettingsPane;
import de.jallefen.plugins.port.FPortItem;
import de.jallefen.project.workbench.util.FColors;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class FNetPortSettingsPane extends FAbstractSettingsPane {

	Text     mTxtPort;
	Combo    mCbAddress;
	Label    mLblAddress;
	Label    mLblPort;
	
	public FNetPortSettingsPane(Composite pContainer, FPortItem pItem, FAbstractPort pPort ) {
		super(pContainer, pItem, pPort);
	}
	
	
	@Override
	protected void createContent() {

		FNetPortSettings tSettings =  (FNetPortSettings)mPort.getSettings();
		
		GridData tLeftGrid  =  new GridData(SWT.FILL, SWT.FILL, true, false);
		GridData tRightGrid =  new GridData(SWT.RIGHT, SWT.FILL, false, false);
		tRightGrid.widthHint = 80;
		
		// Composite for server addresses and port
		
		mLblAddress = new Label( mContainer, 8 );
		mLblAddress.setText("Server");
		mLblAddress.setLayoutData( tLeftGrid );
		
		mCbAddress = new Combo(mContainer, SWT.BORDER | SWT.DROP_DOWN );
		mCbAddress.setBackground( FColors.WHITE );
		mCbAddress.setLayoutData(tRightGrid);
		
		// The combo must be filled before the stored address is looked up, or indexOf could not
		// find it.
		getLocalAddress();
		
		String     tAddressText =  tSettings.getAddress();
		
		// An empty stored address selects item 0, which getLocalAddress always fills with "all",
		// even when the host lookup fails.
		if(tAddressText.equals("")) {
			mCbAddress.select(0);
		}else {
			int tIndex = mCbAddress.indexOf(tAddressText);
			
			// An address not in the list, e.g. a remote host name, is inserted at index 0 and
			// selected so the stored value stays visible.
			if(tIndex < 0) {
				mCbAddress.add( tAddressText, 0 );
				mCbAddress.select(0);
			}else {
				mCbAddress.select(tIndex);
			}
		}
		
		mLblPort = new Label( mContainer, SWT.NONE );
		mLblPort.setText("Port");
		mLblPort.setLayoutData( tLeftGrid );
		
		mTxtPort = new Text(mContainer, SWT.BORDER | SWT.SINGLE );
		mTxtPort.setBackground( FColors.WHITE );
		mTxtPort.setText( String.valueOf( tSettings.getPortNumber() ) );
		mTxtPort.setLayoutData( new GridData(SWT.RIGHT, SWT.FILL, true, false));
		mTxtPort.setSize( 80, mTxtPort.getSize().y  );
	
		
		// create listeners
		Listener tListener = new Listener() { 
			
			public void handleEvent(Event event) {
				
				Widget tComp = event.widget;
				
				if( tComp == mCbAddress ){
					setAddress( mCbAddress );
				}
				
			}
		};
		
		// only digits may be entered as port number
		mTxtPort.addListener( SWT.Verify, new Listener() {
			
			// e.text holds only the text being inserted, so a paste such as "50a" is rejected as a
			// whole, while deletions carry empty text and always pass.
			public void handleEvent(Event e) {
				
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if ('0' > chars[i] || chars[i] > '9') {
						e.doit = false;
						return;
					}
				}
			}  
		});
	
		// Each key release writes the current text into the settings, so the port is stored while
		// typing without any confirm step.
		mTxtPort.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent pE) {
				setPortNumber( mTxtPort );
			}
			
			@Override
			public void keyPressed( KeyEvent pE ) {}
			
		});

		mCbAddress.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent pE) {
				setAddress( mCbAddress );
			}
			
			@Override
			public void keyPressed( KeyEvent pE ) {}
			
		});
		
		// Picking a drop-down item fires Selection rather than a key event, so this listener is
		// what stores a picked address.
		mCbAddress.addListener( SWT.Selection , tListener );
		mTxtPort.addListener(   SWT.KeyUp , tListener );
		
		// Pushes the values shown at start into the settings and captions before the user edits
		// anything.
		setAddress( mCbAddress ); 
		setPortNumber( mTxtPort );
		
		mContainer.layout(true);
		
	}

	@Override
	protected void deleteContent() {
		mTxtPort.dispose();
		mCbAddress.dispose();
		mLblAddress.dispose();
		mLblPort.dispose();
	}
	
	void setAddress( Combo pAddress ) {
		
		// Empty text is ignored, so a cleared combo keeps the previously stored address.
		if( !pAddress.getText().isEmpty() ) {

			FNetPortSettings tSettings =  (FNetPortSettings)mPort.getSettings();
			tSettings.setAddress( pAddress.getText() );
			mPort.getUpLink().setCaption( mPort.getPortType().getReadableCaption() + "\n" + tSettings.getAddress() + ":" + tSettings.getPortNumber() );
			mPortItem.setCaption( tSettings.getAddress() + ":" + tSettings.getPortNumber() );
		}
	}
	
	void setPortNumber( Text pText ) {
		
		if( !pText.getText().isEmpty() ) {
			
			FNetPortSettings tSettings =  (FNetPortSettings)mPort.getSettings();
			// The verify listener limits the text to digits, and empty text is skipped, so a
			// cleared field keeps the old port number.
			tSettings.setPortNumber( Integer.valueOf( pText.getText() ) );
			mPort.getUpLink().setCaption( mPort.getPortType().getReadableCaption() + "\n" + tSettings.getAddress() + ":" + tSettings.getPortNumber() );
			mPortItem.setCaption(tSettings.getAddress() + ":" + tSettings.getPortNumber());
			
		}
	}

	@Override
	protected void portConnected(boolean pIsConnected) {
		// Address and port can't be edited while the port is connected.
		mCbAddress.setEnabled(!pIsConnected);
		mTxtPort.setEnabled(!pIsConnected);
	}

	private void getLocalAddress() {

		ArrayList<String>  tS = new ArrayList<String>();

		try {
			tS.add( "all" );
			tS.add( "127.0.0.1" );
			
			// Resolves every address registered for the local host's name.
			InetAddress tLocalAddress[] = InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );
			
			for (InetAddress tInetAddress : tLocalAddress) {
				// InetAddress.toString gives "hostname/literal"; the second token is the IP
				// literal, and when the host name part is empty there is only one token and the
				// entry is skipped.
				StringTokenizer tToken = new StringTokenizer(tInetAddress.toString(), "/", false);
				
				if(tToken.countTokens() > 1) {
					tToken.nextToken();
					tS.add( tToken.nextToken() );
				}
			}
			
		} catch (UnknownHostException tEx) {
			tEx.printStackTrace();
		}
		
		mCbAddress.setItems(tS.toArray(new String[0]));
	}
	
}
