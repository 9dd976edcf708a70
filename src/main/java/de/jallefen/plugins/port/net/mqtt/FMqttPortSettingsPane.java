/*
 * Builds the SWT form for editing an MQTT port's settings and writes every edit straight into the
 * port's FMqttPortSettings. createContent() lays out label and field pairs and registers listeners
 * that push the text on each key release, or the check box state on selection. It then pushes the
 * initial values once so the captions are set. Each setter ignores empty or unparsable text,
 * keeping the last valid value, and refreshes the captions of the uplink and the port item.
 * portConnected() locks the fields while the port is connected.
 */
package de.jallefen.plugins.port.net.mqtt;

import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FAbstractSettingsPane;
import de.jallefen.plugins.port.FPortItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FMqttPortSettingsPane extends FAbstractSettingsPane {

    public FMqttPortSettingsPane(Composite pContainer, FPortItem pItem, FAbstractPort pPort) {
        super(pContainer, pItem, pPort);
    }

    Text mTxtPort;
    Text mCbAddress;
    Label mLblAddress;
    Label mLblPort;
    Text mUser;
    Text mPass;
    Label mLbUser;
    Label mLbPass;
    Label mLbTopic;
    Text mTopic;

    FMqttPortSettings mSettings;
    
    Label mLbSSL;
    Button mCbSSL;
    boolean mSSL = false;
    
    Label mLbQOS;
    Text mQOS;

    @Override
    protected void createContent() {
        // Settings are read from the port before any widget is built, and the SSL flag is cached
        // in mSSL for setCaption().
        mSettings = (FMqttPortSettings) this.mPort.getSettings();
        mSSL = mSettings.getSSL();
        // Every label shares the first GridData and every field shares the second. Labels get a
        // filling left cell; fields get a right-aligned cell with a 120-pixel width hint.
        GridData tLeftGrid = new GridData(SWT.FILL, SWT.FILL, true, false);
        GridData tRightGrid = new GridData(SWT.RIGHT, SWT.FILL, true, false);
        tRightGrid.widthHint = 120;

        mLblAddress = new Label(mContainer, SWT.NONE);
        mLblAddress.setText("MQTT Server");
        mLblAddress.setLayoutData(tLeftGrid);

        mCbAddress = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
        mCbAddress.setText(String.valueOf(mSettings.getAddress()));
        mCbAddress.setLayoutData(tRightGrid);
        
        
        mLbSSL = new Label(mContainer, SWT.NONE);
        mLbSSL.setText("SSL");
        mLbSSL.setLayoutData(tLeftGrid);

        // The check box reports through a selection listener rather than a key listener, so a
        // click updates the settings and caption at once.
        final Button checkBox = mCbSSL = new Button(mContainer, SWT.CHECK);
        checkBox.setSelection(mSSL);
        checkBox.setLayoutData(tRightGrid);
        checkBox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setSSL(checkBox.getSelection());
            }
        });

        mLblPort = new Label(mContainer, SWT.NONE);
        mLblPort.setText("Port");
        mLblPort.setLayoutData(tLeftGrid);
        mTxtPort = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
        mTxtPort.setText(String.valueOf(mSettings.getPortNumber()));
        mTxtPort.setLayoutData(tRightGrid);
        
        mLbUser = new Label(mContainer, SWT.NONE);
        mLbUser.setText("User");
        mLbUser.setLayoutData(tLeftGrid);
        
        mUser = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
        mUser.setText(String.valueOf(mSettings.getUser()));
        mUser.setLayoutData(tRightGrid);
        
        mLbPass = new Label(mContainer, SWT.NONE);
        mLbPass.setText("Password");
        mLbPass.setLayoutData(tLeftGrid);
        
        // SWT.PASSWORD masks the typed characters.
        mPass = new Text(mContainer, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
        mPass.setText(String.valueOf(mSettings.getPass()));
        mPass.setLayoutData(tRightGrid);
        
        mLbTopic = new Label(mContainer, SWT.NONE);
        mLbTopic.setText("Topic");
        mLbTopic.setLayoutData(tLeftGrid);
        
        mTopic = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
        mTopic.setText(String.valueOf(mSettings.getTopic()));
        mTopic.setLayoutData(tRightGrid);
        
        mLbQOS = new Label(mContainer, SWT.NONE);
        mLbQOS.setText("QOS");
        mLbQOS.setLayoutData(tLeftGrid);
        
        mQOS = new Text(mContainer, SWT.BORDER | SWT.SINGLE);
        mQOS.setText(String.valueOf(mSettings.getQOS()));
        mQOS.setLayoutData(tRightGrid);

        // keyReleased is used so the Text already contains the new character when it is read; each
        // keystroke writes to the settings.
        mTxtPort.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setPortNumber(mTxtPort);
            }
        });

        mCbAddress.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setAddress(mCbAddress);
            }
        });
        
        mUser.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setUser(mUser);
            }
        });
        
        mPass.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setPass(mPass);
            }
        });
        
        mTopic.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setTopic(mTopic);
            }
        });
        
        mQOS.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                setQOS(mQOS);
            }
        });

        // Pushing the shown values once fills both captions. The values equal those just read, so
        // the settings are rewritten unchanged.
        setAddress(mCbAddress);
        setPortNumber(mTxtPort);
        setUser(mUser);
        setPass(mPass);
        setTopic(mTopic);
        setSSL(mSSL);
        setQOS(mQOS);
                
        setCaption();
        mContainer.layout(true);
    }
 
    @Override
    protected void deleteContent() {
        // Disposes every widget that createContent() created; these fields are null until
        // createContent() has run.
        mTxtPort.dispose();
        mCbAddress.dispose();
        mLblAddress.dispose();
        mLblPort.dispose();
        
        mLbUser.dispose();
        mUser.dispose();
        mLbPass.dispose();
        mPass.dispose();
        mLbSSL.dispose();
        mCbSSL.dispose();
        mLbTopic.dispose();
        mTopic.dispose();
        mLbQOS.dispose();
        mQOS.dispose();
    }

    void setCaption() {
        String tProto = "mqtt://";
        if (mSSL)
            tProto = "mqtts://";
        
        mPort.getUpLink().setCaption(
                mPort.getPortType().getReadableCaption() + "\n" + tProto + mSettings.getUser() + "@"
                + mSettings.getAddress() + ":" + mSettings.getPortNumber() + "/"
                + mSettings.getTopic());
        
        mPortItem.setCaption(tProto + mSettings.getUser() + "@"
                + mSettings.getAddress() + ":" + mSettings.getPortNumber() + "/"
                + mSettings.getTopic());
    }
    
    /**
     * The cached flag is updated first because setCaption() reads mSSL, not the settings.
     */
    void setSSL(boolean pSSL) {
        mSSL = pSSL;
        mSettings.setSSL(pSSL);
        setCaption();
    }
    
    void setQOS(Text pQOS) {
        if (!pQOS.getText().isEmpty()) {        
            try {
                int tQOS = Integer.parseInt(pQOS.getText());
                // Only QoS levels 0, 1 and 2 are stored; input such as 3 or -1 leaves the previous
                // level and caption unchanged.
                if (tQOS >= 0 && tQOS <= 2) {
                    mSettings.setQOS(tQOS);
                    setCaption();
                }
            } catch (NumberFormatException e) {
                // incomplete or invalid input, keep previous value
            }
        }
    }
    
    void setTopic(Text pTopic) {
        // An empty field is ignored, so clearing the text keeps the last non-empty topic in the
        // settings. The same rule holds for password, user and address.
        if (!pTopic.getText().isEmpty()) {
            mSettings.setTopic(pTopic.getText());
            setCaption();
        }
    }
    
    void setPass(Text pPass) {
        if (!pPass.getText().isEmpty()) {
            mSettings.setPass(pPass.getText());
            setCaption();
        }
    }
    
    void setUser(Text pUser) {
        if (!pUser.getText().isEmpty()) {
            mSettings.setUser(pUser.getText());
            setCaption();
        }
    }
    
    void setAddress(Text pAddress) {
        if (!pAddress.getText().isEmpty()) {
            mSettings.setAddress(pAddress.getText());
            setCaption();
        }
    }

    void setPortNumber(Text pText) {
        if (!pText.getText().isEmpty()) {
            try {
                // Any integer text is stored with no range check. Text such as 18a fails to parse
                // and keeps the previous number.
                mSettings.setPortNumber(Integer.valueOf(pText.getText()));
                setCaption();
            } catch (NumberFormatException e) {
                // incomplete or invalid input, keep previous value
            }
        }
    }

    @Override
    protected void portConnected(boolean pIsConnected) {
        // Each editable field is disabled while connected and enabled again when the port reports
        // that it is disconnected.
        mCbAddress.setEnabled(!pIsConnected);
        mTxtPort.setEnabled(!pIsConnected);
        mCbSSL.setEnabled(!pIsConnected);
        mUser.setEnabled(!pIsConnected);
        mPass.setEnabled(!pIsConnected);
        mTopic.setEnabled(!pIsConnected);
        mQOS.setEnabled(!pIsConnected);
    }

}
