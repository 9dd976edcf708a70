/*
 * Retry action that closes the server session of the uploader's device at once, with no wait.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;

public class FileTransferUploadRetryReset extends FileTransferUploadRetry {

    @Override
    public void run() {
        logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Initialize upload retry reset", uploader.getImei());
        sessionMgr.closeSession(uploader.getImei());
    }

}
