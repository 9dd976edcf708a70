/*
 * Restarts a device's pending uploads after a 30 second pause. It runs as a daemon thread, so it
 * never keeps the JVM alive. When the pause ends, the upload is restarted only if the device still
 * has a server session; otherwise the thread just ends. The caller starts it with Thread.start().
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.device.manager.FDeviceManager;
import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

public class FileTransferUploadRestarter extends Thread {

    private final FDeviceManager deviceMgr = FDeviceManager.getInstance();
    private final FServerSessionManager sessionMgr = FServerSessionManager.getInstance();
    private final FileTransferUploader uploader;
    private FLogger logger = FLoggerFactory.getLogger(getClass());

    public FileTransferUploadRestarter(final FileTransferUploader pUploader) {
        uploader = pUploader;
        setDaemon(true);
    }

    @Override
    public void run() {
        logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Initialize upload restart", uploader.getImei());
        try {
            // An interrupt only cuts the wait short; the session check and restart still run.
            Thread.sleep(30000);
        }
        catch (final InterruptedException ex) {
            logger.error(FileTransferConstants.FILETRANSFER, "Wait time for upload restart interrupted", ex);
        }
        // The session is looked up after the pause, so a device that disconnected in the meantime
        // is not restarted.
        final FAbstractServerSession session = sessionMgr.getServerSession(uploader.getImei());
        if (session == null) {
            logger.debug(FileTransferConstants.FILETRANSFER, "[{}] No server session found, stopping upload restart", uploader.getImei());
            return;
        }
        logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Restarting upload", uploader.getImei());
        uploader.startNextUpload();
    }

}
