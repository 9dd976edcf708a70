/*
 * Holds the values a device reports when it logs in to the server: its name, local and remote IP,
 * hardware, software and software id, the Ext value, phone number and a command version. The class
 * only stores these values. All strings are null and the command version is 0 until set.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FServerLoginTransmission extends FCommandTransmission {

    private String mDeviceName  = null;
    /**
     * Both addresses are kept as plain strings, so their format is whatever the setter receives,
     * and nothing here checks them.
     */
    private String mLocalIP     = null;
    private String mRemoteIP    = null;
    private String mHardware    = null;
    private String mSoftware    = null;
    private String mSoftwareId  = null;
    private String mExt         = null;
    private String mPhoneNumber = null;

    /**
     * This is a short, so values above 32767 cannot be stored. A reader sees 0 if no version was
     * set.
     */
    private short  mCmdVersion  = 0;

    protected FServerLoginTransmission() {
    }

    public final String getDeviceName() {
        return mDeviceName;
    }

    public final void setDeviceName(String pDeviceName) {
        mDeviceName = pDeviceName;
    }

    public final String getLocalIP() {
        return mLocalIP;
    }

    public final void setLocalIP(String pLocalIP) {
        mLocalIP = pLocalIP;
    }

    public final String getRemoteIP() {
        return mRemoteIP;
    }

    public final void setRemoteIP(String pRemoteIP) {
        mRemoteIP = pRemoteIP;
    }

    public final String getHardware() {
        return mHardware;
    }

    public final void setHardware(String pHardware) {
        mHardware = pHardware;
    }

    public final String getSoftware() {
        return mSoftware;
    }

    public final void setSoftware(String pSoftware) {
        mSoftware = pSoftware;
    }

    public final String getSoftwareId() {
        return mSoftwareId;
    }

    public final void setSoftwareId(String pSoftwareId) {
        mSoftwareId = pSoftwareId;
    }

    public final String getExt() {
        return mExt;
    }

    public final void setExt(String pExt) {
        mExt = pExt;
    }

    public final String getPhoneNumber() {
        return mPhoneNumber;
    }

    public final void setPhoneNumber(String pPhoneNumber) {
        mPhoneNumber = pPhoneNumber;
    }

    public final short getCmdVersion() {
        return mCmdVersion;
    }

    public final void setCmdVersion(short pCmdVersion) {
        mCmdVersion = pCmdVersion;
    }

}
