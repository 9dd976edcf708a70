/*
 * Entry point for sending a payload to one device. download chooses a download implementation by
 * payload size, then starts it with the caller's listener and this object as listeners. Only
 * payloads of at most 200 bytes get a download, the simple one from the factory. Anything larger,
 * or a null result from the factory, ends in FFileTransferException before any thread is started.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader;

import de.jallefen.module.deviceserver.filetransfer.AbstractFileTransfer;
import de.jallefen.module.deviceserver.filetransfer.FileTransferFactory;
import de.jallefen.module.deviceserver.server.filetransfer.FFileTransferException;
import de.jallefen.module.deviceserver.service.filetransfer.FileTransferDownloadListener;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferDownloader extends AbstractFileTransfer implements
                                                                 FileTransferDownloadListener {

    @Autowired
    private FileTransferFactory    fileTransferFactory;

    private FileTransferDownload currentDownload;

    public FileTransferDownloader(long imei) {
        super(imei);
    }

    public void download(byte[] data, FileTransferDownloadListener listener) throws FFileTransferException {
        int tSize = data.length;
        FileTransferDownload download = null;

        // For example, 200 bytes gets a simple download, while 201 bytes leaves download null and
        // reaches the throw below.
        if (tSize <= 200) {
            download = fileTransferFactory.createSimpleDownload(getImei(), data);
        }
        if (download == null) {
            throw new FFileTransferException("File too large for device downloader, size: " + tSize);
        }

        // Passing this as well makes the downloader hear the same outcome as the caller.
        download.startDownload(listener, this);
    }

    @Override
    public void success(long imei) {
        currentDownload = null;
    }

    @Override
    public void blocked(long imei) {}

    @Override
    public void notConnected(long imei) {
        currentDownload = null;
    }

    @Override
    public void timeoutReceived(long imei) {
        currentDownload = null;
    }

    @Override
    public void errorReceived(long imei) {
        currentDownload = null;
    }
}
