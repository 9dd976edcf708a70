/*
 * Retry action that waits 30 seconds and then starts the next upload, but only if the device still
 * has a server session.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;

public class FileTransferUploadRetryRestart extends FileTransferUploadRetry {

    @Override
    public void run() {
        logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Initialize upload restart", uploader.getImei());
        try {
            Thread.sleep(30000);
        }
        catch (final InterruptedException e) {
            // The interrupt is printed rather than logged, and only cuts the wait short; the
            // session check and restart still run.
            e.printStackTrace();
        }
        final FAbstractServerSession session = sessionMgr.getServerSession(uploader.getImei());
        if (session == null) {
            logger.debug(FileTransferConstants.FILETRANSFER, "[{}] No server session found, stopping upload restart", uploader.getImei());
            return;
        }
        logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Restarting upload", uploader.getImei());
        uploader.startNextUpload();

    }

}
