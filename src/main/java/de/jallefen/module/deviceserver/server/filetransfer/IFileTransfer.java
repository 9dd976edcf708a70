package de.jallefen.module.deviceserver.server.filetransfer;

/**
 * file transfer interface
 */
public interface IFileTransfer
{
    
    /**
     * request file size
     */
    void requestFileSize();
    
    /**
     * request file
     */
    void requestFile();
    
    /**
     * transfer file
     */
    void transferFile();
    
    /**
     * close file
     */
    void closeFile();
    
    /**
     * finish file transfer
     */
    void finish();
    
}
