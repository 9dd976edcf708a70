package de.jallefen.plugins.port.net.ssh;

import de.jallefen.object.tree.FNode;

/**
 * Settings of an SSH port forward ({@link FSSHPortForwardClient}): those of the SSH login
 * ({@link FSSHPortSettings}) and the forwarded port number, stored as the property <code>remoteportnumber</code>.
 */
public class FSSHPortForwardSettings extends FSSHPortSettings {

    private int mRemotePortNumber;

    /**
     * Reads the settings from the node; remote port number 0 when it is not set.
     * 
     * @param pConfig node holding the settings
     */
    public FSSHPortForwardSettings(FNode pConfig) {
        super(pConfig);
        this.setRemotePortNumber(mConfig.property("remoteportnumber").length() > 0 ? Integer.valueOf(mConfig.property("remoteportnumber")) : 0);
    }

    /**
     * @return the forwarded port number: the SSH server listens on it and passes each connection on to the
     *         same port number on this machine; 0 if not set
     */
    public synchronized final int getRemotePortNumber() {
        return mRemotePortNumber;
    }

    /**
     * @param pPort the forwarded port number
     */
    public synchronized final void setRemotePortNumber(int pPort) {
        this.mRemotePortNumber = pPort;
        this.mConfig.putProperty("remoteportnumber", pPort);
    }

}
