/*
 * Lists the links a transmission can use. Each one carries its PFAL tag and the defaults for an
 * upload: slot count, packet size, timeout, maximum retries and a keep-config flag.
 * getDefaultUploadConfig builds a new FUploadConfig from these on every call.
 */
package de.jallefen.module.deviceserver.command.transmitter;

import de.jallefen.module.deviceserver.upload.FUploadConfig;

public enum ETransmissionMode
{
    /**
     * TCP allows 8 slots, a 30000 timeout and 3 retries. The other three modes use 1 slot, 60000
     * and 1 retry. All four share a packet size of 1024 and keep-config true.
     */
    TCP      ("TCP",       (byte)8,  1024, 30000, (byte) 3, true),
    BLUETOOTH("BT",        (byte)1,  1024, 60000, (byte) 1, true),
    SERIAL   ("Serial",    (byte)1,  1024, 60000, (byte) 1, true),
    USB      ("USB",       (byte)1,  1024, 60000, (byte) 1, true);
   
    private String  mPfalTag;
    private byte    mDefaultSlots;
    private int     mDefaultPacketSize;
    private int     mDefaultTimeout;
    private byte    mDefaultMaxRetries;
    private boolean mKeepConfig;
   
    ETransmissionMode(String pPfalTag, byte pDefaultSlots, int pDefaultPacketSize, int pDefaultTimeout, byte pDefaultMaxRetries, boolean pKeepConfig)
    {
        mPfalTag           = pPfalTag;
        mDefaultSlots      = pDefaultSlots;
        mDefaultPacketSize = pDefaultPacketSize;
        mDefaultTimeout    = pDefaultTimeout;
        mDefaultMaxRetries = pDefaultMaxRetries;
        mKeepConfig        = pKeepConfig;
    }
   
    public String getTag()
    {
        return mPfalTag;
    }
   
    public FUploadConfig getDefaultUploadConfig()
    {
        // Arguments are passed in this order: slots, packet size, timeout, max retries,
        // keep-config.
        return new FUploadConfig(mDefaultSlots, mDefaultPacketSize, mDefaultTimeout, mDefaultMaxRetries, mKeepConfig);
    }
}
