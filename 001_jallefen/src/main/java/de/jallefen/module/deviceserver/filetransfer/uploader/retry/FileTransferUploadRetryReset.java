/*
 * Retry variant that closes the server session for the uploader's IMEI at once, without waiting.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

public class FileTransferUploadRetryReset extends FileTransferUploadRetry {

    @Override
    public void run() {
        this.logger.debug("[{}] Initialize upload retry reset", this.uploader.getImei());
        this.sessionMgr.closeSession(this.uploader.getImei());
    }
}
