/*
 * Keeps one uploader and one downloader per device IMEI, each created by the factory on first
 * request and then reused. As a session listener it reacts when a device session is added or
 * replaced by starting that device's next upload, but only if an uploader already exists for it.
 */
package de.jallefen.module.deviceserver.filetransfer;

import static de.jallefen.module.deviceserver.filetransfer.FileTransferConstants.FILETRANSFER;

import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownloader;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.ISessionListener;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferMgr implements ISessionListener {

    @Autowired
    private FileTransferFactory fileTransferFactory;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by IMEI; nothing in this class ever removes an entry.
     */
    private Map<Long, FileTransferUploader> uploaderMap;
    private Map<Long, FileTransferDownloader> downloaderMap;

    public FileTransferMgr() {
        uploaderMap = new HashMap<>();
        downloaderMap = new HashMap<>();
    }

    public FileTransferUploader getUploader(long imei) {
        // The first call for an IMEI creates and caches the uploader, and later calls return the
        // same one; if the factory returns null, nothing is cached and null is returned.
        return uploaderMap.computeIfAbsent(imei,
                uploader -> fileTransferFactory.createUploader(imei));
    }

    public FileTransferDownloader getDownloader(long imei) {
        return downloaderMap.computeIfAbsent(imei,
                downloader -> fileTransferFactory.createDownloader(imei));
    }

    @Override
    public void sessionAdded(FAbstractServerSession pServerSession) {
        logger.info(FILETRANSFER, "FileTransfer triggered on session add");
        // The session key is used as the IMEI, so uploads resume whenever the device connects.
        startNextUpload(pServerSession.getSessionKey());
    }

    @Override
    public void sessionRemoved(FAbstractServerSession pServerSession) {
        // do nothing
    }

    @Override
    public void sessionReplaced(FAbstractServerSession pServerSession) {
        logger.info(FILETRANSFER, "FileTransfer triggered on session replace");
        startNextUpload(pServerSession.getSessionKey());
    }

    private void startNextUpload(long imei) {
        // A plain get, unlike getUploader, creates nothing, so a device with no uploader yet gets
        // no upload started.
        FileTransferUploader fileTransferUploader = uploaderMap.get(imei);

        if (fileTransferUploader != null) {
            fileTransferUploader.startNextUpload();
        }
    }

}
