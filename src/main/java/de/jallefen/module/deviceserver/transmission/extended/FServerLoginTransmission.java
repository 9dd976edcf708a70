/*
 * Command transmission that holds a device name, local and remote addresses, hardware and software
 * identity, an ext string, a phone number, a command version and an encryption mode. All are plain
 * fields with public getters and setters, nothing is validated or parsed, and every string starts
 * as null.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.server.encryption.EncryptionMode;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FServerLoginTransmission extends FCommandTransmission {

    private String deviceName = null;
    /**
     * IP addresses are kept as strings exactly as given, and no format is checked.
     */
    private String localIP = null;
    private String remoteIP = null;
    private String hardware = null;
    private String software = null;
    private String softwareId = null;
    private String ext = null;
    private String phoneNumber = null;
    /**
     * This is a short, so int values need an explicit cast, as in setCmdVersion((short) 3). It
     * defaults to 0.
     */
    private short cmdVersion = 0;
    /**
     * Defaults to EncryptionMode.NONE rather than null, so getEncryptionMode returns a value even
     * if the setter is never called.
     */
    private EncryptionMode encryptionMode = EncryptionMode.NONE;

    public String getDeviceName() {
        return deviceName;
    }

    public String getLocalIP() {
        return localIP;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public String getHardware() {
        return hardware;
    }

    public String getSoftware() {
        return software;
    }

    public String getSoftwareId() {
        return softwareId;
    }

    public String getExt() {
        return ext;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public short getCmdVersion() {
        return cmdVersion;
    }

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCmdVersion(short cmdVersion) {
        this.cmdVersion = cmdVersion;
    }

    public void setEncryptionMode(EncryptionMode encryptionMode) {
        this.encryptionMode = encryptionMode;
    }


}
