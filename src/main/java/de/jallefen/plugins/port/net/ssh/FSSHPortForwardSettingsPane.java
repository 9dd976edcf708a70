package de.jallefen.plugins.port.net.ssh;

import de.jallefen.plugins.port.FAbstractPort;
import de.jallefen.plugins.port.FPortItem;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Settings pane of an SSH port forward ({@link FSSHPortForwardClient}): the SSH login of
 * {@link FSSHPortSettingsPane} and the forwarded port ({@link FSSHPortForwardSettings}).
 */
public class FSSHPortForwardSettingsPane extends FSSHPortSettingsPane {

    /**
     * @param pContainer the settings container of the port item
     * @param pItem the port item
     * @param pPort the SSH port forward whose settings are shown
     */
    public FSSHPortForwardSettingsPane(Composite pContainer, FPortItem pItem, FAbstractPort pPort) {
        super(pContainer, pItem, pPort);
    }

    Label mLblRemotePort;
    Text mTxtRemotePort;

    @Override
    protected void createMoreContent() {
        mLblRemotePort = label("Forward");
        mTxtRemotePort = number(((FSSHPortForwardSettings) mSettings).getRemotePortNumber());
    }

    @Override
    protected void changed(Text pText) {
        if (pText == mTxtRemotePort && !pText.getText().isEmpty()) {
            ((FSSHPortForwardSettings) mSettings).setRemotePortNumber(Integer.valueOf(pText.getText()));
        }
        super.changed(pText);
    }

    /**
     * @return the caption of the port: <code>ssh://user@server:port</code> and the forwarded port
     */
    @Override
    protected String caption() {
        return super.caption() + " forward :" + ((FSSHPortForwardSettings) mSettings).getRemotePortNumber();
    }

    @Override
    protected void deleteContent() {
        super.deleteContent();
        mLblRemotePort.dispose();
        mTxtRemotePort.dispose();
    }

    @Override
    protected void portConnected(boolean pIsConnected) {
        super.portConnected(pIsConnected);
        mTxtRemotePort.setEnabled(!pIsConnected);
    }

}
