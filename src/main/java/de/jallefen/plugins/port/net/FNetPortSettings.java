package de.jallefen.plugins.port.net;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPortSettings;

/**
 * Settings of a TCP or UDP port: the address (a host name or IP; <code>all</code> = every local address)
 * and the port number. Stored as the properties <code>address</code> and <code>portnumber</code>.
 */
public class FNetPortSettings extends FAbstractPortSettings {

	private String mAddress;
	private int mPortNumber;

	/**
	 * Reads the settings from the node; an empty address and port number 0 when they are not set.
	 * 
	 * @param pConfig node holding the settings
	 */
	public FNetPortSettings(FNode pConfig) {
		super(pConfig);
		setAddress(mConfig.property("address"));
		setPortNumber(mConfig.property("portnumber").length() > 0 ? Integer.valueOf(mConfig.property("portnumber")) : 0);
	}

	/**
	 * @return the address: host name, IP, <code>all</code>, or empty
	 */
	public synchronized final String getAddress() {
		return mAddress;
	}

	/**
	 * @param pAddress host name, IP or <code>all</code>
	 */
	public synchronized final void setAddress(String pAddress) {
		mAddress = pAddress;
		mConfig.putProperty("address", pAddress);
	}

	/**
	 * @return the port number, 0 if not set
	 */
	public synchronized final int getPortNumber() {
		return mPortNumber;
	}

	/**
	 * @param pPort the port number
	 */
	public synchronized final void setPortNumber(int pPort) {
		mPortNumber = pPort;
		mConfig.putProperty("portnumber", pPort);
	}
}
