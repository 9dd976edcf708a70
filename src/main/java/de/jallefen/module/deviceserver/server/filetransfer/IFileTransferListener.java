package de.jallefen.module.deviceserver.server.filetransfer;

/**
 * file transfer listener interface
 * 
 */
public interface IFileTransferListener
{
    
    /**
     * on success
     */
    void onSuccess();
    
    /**
     * on timeout
     */
    void onTimeout();
    
    /**
     * on error
     */
    void onError();
    
}
