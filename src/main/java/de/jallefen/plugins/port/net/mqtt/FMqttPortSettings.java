/*
 * Holds the MQTT connection settings and mirrors each value in the config node: every setter
 * stores the field and writes the same key back with putProperty. The constructor reads address,
 * portnumber, user, pass, topic, qos and ssl from the node. For each one that is empty it falls
 * back to a built-in default, and it passes every result through the setters, so the defaults are
 * also written into the node. All accessors are synchronized on the instance.
 */
package de.jallefen.plugins.port.net.mqtt;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.port.FAbstractPortSettings;

public class FMqttPortSettings extends FAbstractPortSettings {

    private String mAddress;
    private int mPortNumber;
    
    private String mUser;
    private String mPass;
    
    private String mTopic;
    private int mQOS;
    
    private boolean mSSL;

    public FMqttPortSettings(FNode pConfig) {
        super(pConfig);
        this.setAddress(mConfig.property("address").length() > 0 ? mConfig.property("address") : "mqtt.broker.example");
        // Integer.valueOf throws NumberFormatException for non-numeric text, and nothing in the
        // constructor catches it; the same holds for qos below.
        this.setPortNumber(mConfig.property("portnumber").length() > 0 ? Integer.valueOf(mConfig.property("portnumber")) : new Integer(1883));
        this.setUser(mConfig.property("user").length() > 0 ? mConfig.property("user") : "demo");
        this.setPass(mConfig.property("pass").length() > 0 ? mConfig.property("pass") : "[password]");
        this.setTopic(mConfig.property("topic").length() > 0 ? mConfig.property("topic") : "testtopic");
        // The QoS value is not range-checked here; only the settings pane limits it to 0 to 2.
        this.setQOS(mConfig.property("qos").length() > 0 ? Integer.valueOf(mConfig.property("qos")) : new Integer(0));
        // Boolean.parseBoolean yields true only for the text true in any letter case, so any other
        // non-empty value means false.
        this.setSSL(mConfig.property("ssl").length() > 0 ? Boolean.parseBoolean(mConfig.property("ssl")) : false);        
    }

    public synchronized final boolean getSSL() {
        return mSSL;
    }

    public synchronized final void setSSL(boolean pSSL) {
        this.mSSL = pSSL;
        this.mConfig.putProperty("ssl", mSSL);
    }
    
    public synchronized final int getQOS() {
        return mQOS;
    }

    public synchronized final void setQOS(int pQOS) {
        this.mQOS = pQOS;
        this.mConfig.putProperty("qos", mQOS);
    }
    
    public synchronized final String getTopic() {
        return mTopic;
    }

    public synchronized final void setTopic(String pTopic) {
        this.mTopic = pTopic;
        this.mConfig.putProperty("topic", mTopic);
    }
    
    public synchronized final String getPass() {
        return mPass;
    }

    public synchronized final void setPass(String pPass) {
        this.mPass = pPass;
        this.mConfig.putProperty("pass", mPass);
    }
    
    public synchronized final String getUser() {
        return mUser;
    }

    public synchronized final void setUser(String pUser) {
        this.mUser = pUser;
        this.mConfig.putProperty("user", mUser);
    }
    
    public synchronized final String getAddress() {
        return mAddress;
    }

    public synchronized final void setAddress(String pAddress) {
        this.mAddress = pAddress;
        this.mConfig.putProperty("address", pAddress);
    }

    public synchronized final int getPortNumber() {
        return mPortNumber;
    }

    public synchronized final void setPortNumber(int pPort) {
        this.mPortNumber = pPort;
        this.mConfig.putProperty("portnumber", pPort);
    }

}
