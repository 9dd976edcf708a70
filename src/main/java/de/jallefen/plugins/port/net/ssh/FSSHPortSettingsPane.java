package de.jallefen.plugins.port.net.ssh;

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

/**
 * Settings pane of an SSH shell port ({@link FSSHPortClient}): server, port, user and password
 * ({@link FSSHPortSettings}); each change goes to the settings at once.
 */
public class FSSHPortSettingsPane extends FAbstractSettingsPane {

    /**
     * @param pContainer the settings container of the port item
     * @param pItem the port item
     * @param pPort the SSH port whose settings are shown
     */
    public FSSHPortSettingsPane(Composite pContainer, FPortItem pItem, FAbstractPort pPort) {
        super(pContainer, pItem, pPort);
    }

    Label mLblAddress;
    Text mTxtAddress;
    Label mLblPort;
    Text mTxtPort;
    Label mLblUser;
    Text mTxtUser;
    Label mLblPass;
    Text mTxtPass;

    FSSHPortSettings mSettings;

    @Override
    protected void createContent() {
        mSettings = (FSSHPortSettings) this.mPort.getSettings();

        mLblAddress = label("Server");
        mTxtAddress = text(SWT.NONE, mSettings.getAddress());
        mLblPort = label("Port");
        mTxtPort = number(mSettings.getPortNumber());
        mLblUser = label("User");
        mTxtUser = text(SWT.NONE, mSettings.getUser());
        mLblPass = label("Password");
        mTxtPass = text(SWT.PASSWORD, mSettings.getPass());

        createMoreContent();

        setCaption();
        mContainer.layout(true);
    }

    /**
     * Hook for panes that show more settings below the login.
     */
    protected void createMoreContent() {
    }

    /** Adds a label in the left column. */
    Label label(String pText) {
        Label tLabel = new Label(mContainer, SWT.NONE);
        tLabel.setText(pText);
        tLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        return tLabel;
    }

    /** Adds a text field in the right column that writes each change to the settings. */
    Text text(int pStyle, String pValue) {
        final Text tText = new Text(mContainer, pStyle | SWT.BORDER | SWT.SINGLE);
        GridData tRightGrid = new GridData(SWT.RIGHT, SWT.FILL, true, false);
        tRightGrid.widthHint = 100;
        tText.setLayoutData(tRightGrid);
        tText.setText(pValue == null ? "" : pValue);
        tText.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent pE) {
            }

            public void keyReleased(KeyEvent pE) {
                changed(tText);
            }
        });
        return tText;
    }

    /** Adds a text field that takes only digits. */
    Text number(int pValue) {
        Text tText = text(SWT.NONE, String.valueOf(pValue));
        tText.addListener(SWT.Verify, pE -> pE.doit = pE.text.chars().allMatch(Character::isDigit));
        return tText;
    }

    /**
     * Writes the text of a field to the settings; an empty address, port or user is not taken.
     * 
     * @param pText the changed field
     */
    protected void changed(Text pText) {
        String tValue = pText.getText();
        if (pText == mTxtPass) {
            mSettings.setPass(tValue);
        } else if (tValue.isEmpty()) {
            return;
        } else if (pText == mTxtAddress) {
            mSettings.setAddress(tValue);
        } else if (pText == mTxtPort) {
            mSettings.setPortNumber(Integer.valueOf(tValue));
        } else if (pText == mTxtUser) {
            mSettings.setUser(tValue);
        }
        setCaption();
    }

    /**
     * @return the caption of the port: <code>ssh://user@server:port</code>
     */
    protected String caption() {
        return "ssh://" + mSettings.getUser() + "@" + mSettings.getAddress() + ":" + mSettings.getPortNumber();
    }

    void setCaption() {
        mPort.getUpLink().setCaption(mPort.getPortType().getReadableCaption() + "\n" + caption());
        mPortItem.setCaption(caption());
    }

    @Override
    protected void deleteContent() {
        mLblAddress.dispose();
        mTxtAddress.dispose();
        mLblPort.dispose();
        mTxtPort.dispose();
        mLblUser.dispose();
        mTxtUser.dispose();
        mLblPass.dispose();
        mTxtPass.dispose();
    }

    @Override
    protected void portConnected(boolean pIsConnected) {
        mTxtAddress.setEnabled(!pIsConnected);
        mTxtPort.setEnabled(!pIsConnected);
        mTxtUser.setEnabled(!pIsConnected);
        mTxtPass.setEnabled(!pIsConnected);
    }

}
