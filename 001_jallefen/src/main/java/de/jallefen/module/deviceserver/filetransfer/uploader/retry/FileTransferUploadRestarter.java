/*
 * Daemon thread that waits 30 seconds and then starts the uploader's next upload, but only if a
 * server session still exists for its IMEI. Because it is a daemon, it does not keep the JVM
 * running while it waits.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

public class FileTransferUploadRestarter extends Thread {

    private final FDeviceManager deviceMgr = FDeviceManager.getInstance();
    private final FServerSessionManager sessionMgr = FServerSessionManager.getInstance();

    private final FileTransferUploader uploader;
    private FLogger logger = FLoggerFactory.getLogger(getClass());

    public FileTransferUploadRestarter(FileTransferUploader uploader) {
        this.uploader = uploader;
        this.setDaemon(true);
    }

    @Override
    public void run() {
        this.logger.debug("[{}] Initialize upload restart", this.uploader.getImei());
        try {
            Thread.sleep(30 * 1000); // 30 seconds
        } catch (InterruptedException ex) {
            this.logger.error("Wait time for upload restart interrupted", ex);
        }
        FAbstractServerSession session = this.sessionMgr.getServerSession(this.uploader.getImei());
        // Without a session for this IMEI, the restart is dropped and is not scheduled again.
        if (session == null) {
            this.logger.debug("[{}] No server session found, stopping upload restart", this.uploader.getImei());
            return;
        }
        this.logger.debug("[{}] Restarting upload", this.uploader.getImei());
        this.uploader.startNextUpload();
    }
}
