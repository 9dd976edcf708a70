/*
 * Exception for file transfer failures, built from a message and optionally a cause, both passed
 * straight to FDeviceServerException.
 */
package de.jallefen.module.deviceserver.filetransfer;

import de.jallefen.module.deviceserver.FDeviceServerException;

public class FileTransferException extends FDeviceServerException {

    private static final long serialVersionUID = -3881308037026453273L;

    public FileTransferException(String pMessage) {
        super(pMessage);
    }

    public FileTransferException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

}
