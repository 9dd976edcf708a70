/*
 * Holds the REST port's four connection values, and each setter also writes its value into the
 * backing config node under "address", "user", "pass" or "device". The constructor takes each
 * value from the node when that property is non-empty and otherwise stores a default, so the node
 * holds all four keys afterwards. Accessors are synchronized on the instance, so the pane and the
 * port read and write under one lock.
 */
package de.jallefen.plugins.port.net.api;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPortSettings;

public class FD2SpherePortSettings extends FAbstractPortSettings {

	private String mAddress;
	private String mUser;
	private String mPass;
	private String mDevice;


	
	public FD2SpherePortSettings(FNode pConfig) {

		super(pConfig);
				// property() must return non-null, since length() is called on it; a present but
				// empty property is treated like a missing one.
				setAddress(mConfig.property("address").length() > 0 ? mConfig.property("address") : "http://203.0.113.10:9399");
				setUser(mConfig.property("user").length() > 0 ? mConfig.property("user") : "[your username]");
				setPass(mConfig.property("pass").length() > 0 ? mConfig.property("pass") : "[your password]");
				setDevice(mConfig.property("device").length() > 0 ? mConfig.property("device") : "[your device id]");
		
}

	public synchronized final String getDevice() {
	
		return mDevice;
	}

	/**
	 * Setters do no checking and accept null or empty values; openPort is what rejects empty ones.
	 */
	public synchronized final void setDevice(String pDevice) {
	
			mDevice = pDevice;
			mConfig.putProperty("device", this.mDevice);
		
	}
	

	
	public synchronized final String getPass() {
	
		return mPass;
	}

	public synchronized final void setPass(String pPass) {
	
		mPass = pPass;
		mConfig.putProperty("pass", this.mPass);
		
	}
	

	public synchronized final String getUser() {
	
		return mUser;
	}

	public synchronized final void setUser(String pUser) {
	
			
			mUser = pUser;
			mConfig.putProperty("user", this.mUser);
	}
	

	public synchronized final String getAddress() {
	
		return mAddress;
	}

	public synchronized final void setAddress(String pAddress) {
	
		
			mAddress = pAddress;
			mConfig.putProperty("address", pAddress);
		
	}
	
	

}
