package de.jallefen.module.deviceserver.server.filetransfer.deviceupload.filehandler;

/**
 * interface to handle files from device uploads
 */
public interface IFileHandler {

    /**
     * handles uploaded data of a device
     * 
     * @param pImei
     *            IMEI of the device
     * @param pData
     *            uploaded data
     * @return <tt>true</tt> if the data was handled
     */
    boolean handleData(long pImei, byte[] pData);

}
