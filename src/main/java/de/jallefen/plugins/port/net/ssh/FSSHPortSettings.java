package de.jallefen.plugins.port.net.ssh;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.net.FNetPortSettings;

/**
 * Settings of an SSH shell port ({@link FSSHPortClient}): the SSH server's address and port number, and
 * the user and password to log in with. Stored as the properties <code>address</code>,
 * <code>portnumber</code>, <code>user</code> and <code>pass</code>.
 */
public class FSSHPortSettings extends FNetPortSettings {

    private String mUser;
    private String mPass;

    /**
     * Reads the settings from the node; an empty address, user and password and port 22 when they are not set.
     * 
     * @param pConfig node holding the settings
     */
    public FSSHPortSettings(FNode pConfig) {
        super(pConfig);
        if (getPortNumber() == 0) {
            this.setPortNumber(22);
        }
        this.setUser(mConfig.property("user"));
        this.setPass(mConfig.property("pass"));
    }

    /**
     * @return the password
     */
    public synchronized final String getPass() {
        return mPass;
    }

    /**
     * @param pPass the password
     */
    public synchronized final void setPass(String pPass) {
        this.mPass = pPass;
        this.mConfig.putProperty("pass", mPass);
    }

    /**
     * @return the user name
     */
    public synchronized final String getUser() {
        return mUser;
    }

    /**
     * @param pUser the user name
     */
    public synchronized final void setUser(String pUser) {
        this.mUser = pUser;
        this.mConfig.putProperty("user", mUser);
    }
}
