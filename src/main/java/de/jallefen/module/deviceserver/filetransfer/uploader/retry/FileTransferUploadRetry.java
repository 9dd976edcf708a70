/*
 * Base for retry actions that run once, on a daemon thread, for a given uploader; subclasses put
 * the action in run and read uploader and sessionMgr.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader.retry;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.module.deviceserver.session.FServerSessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileTransferUploadRetry implements Runnable {

    protected FServerSessionManager sessionMgr;

    protected Logger logger;

    protected FileTransferUploader uploader;

    public FileTransferUploadRetry() {
        sessionMgr = FServerSessionManager.getInstance();
        logger = LoggerFactory.getLogger(getClass());
    }

    public void retry(final FileTransferUploader pUploader) {
        uploader = pUploader;
        // uploader is assigned before start, so the new thread sees it.
        final Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

}
