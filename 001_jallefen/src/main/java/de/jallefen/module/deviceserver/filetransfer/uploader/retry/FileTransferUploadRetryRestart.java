/*
 * Retry variant that waits 30 seconds, then starts the uploader's next upload if a server session
 * still exists for its IMEI.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.module.deviceserver.session.FAbstractServerSession;

public class FileTransferUploadRetryRestart extends FileTransferUploadRetry {

    @Override
    public void run() {
        this.logger.debug("[{}] Initialize upload restart", this.uploader.getImei());
        try {
            Thread.sleep(30 * 1000); // 30 seconds
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FAbstractServerSession session = this.sessionMgr.getServerSession(this.uploader.getImei());
        if (session == null) {
            this.logger.debug("[{}] No server session found, stopping upload restart", this.uploader.getImei());
            return;
        }
        this.logger.debug("[{}] Restarting upload", this.uploader.getImei());
        this.uploader.startNextUpload();
    }
}
