/*
 * Signals a failure during a device file transfer, passing a message and, optionally, the
 * underlying cause on to the device server's base exception.
 */
package de.jallefen.module.deviceserver.server.filetransfer;

import de.jallefen.module.deviceserver.FDeviceServerException;

/**
 * file transfer exception
 * 
 */
public class FFileTransferException extends FDeviceServerException
{
    private static final long serialVersionUID = 1526663558120229156L;
    
    
    /**
     * constructor
     * 
     * @param pMessage
     */
    public FFileTransferException(String pMessage)
    {
        super(pMessage);
    }
    
    /**
     * constructor
     * 
     * @param pMessage
     * @param pCause
     */
    public FFileTransferException(String pMessage, Throwable pCause)
    {
        // Keeps the cause so the root error stays in the stack trace.
        super(pMessage, pCause);
    }

}
