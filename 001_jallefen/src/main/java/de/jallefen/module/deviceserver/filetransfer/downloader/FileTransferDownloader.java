/*
 * Per-device entry point for downloads. It picks a download type by payload size and starts it
 * with both the caller's listener and itself as listeners. When it is told of success, a lost
 * connection, a timeout or an error, it drops its current download reference; a blocked report
 * leaves that reference unchanged.
 */
package de.jallefen.module.deviceserver.filetransfer.downloader;

import de.jallefen.module.deviceserver.filetransfer.AbstractFileTransfer;
import de.jallefen.module.deviceserver.filetransfer.FileTransferFactory;
import de.jallefen.module.deviceserver.filetransfer.downloader.listener.FileTransferDownloadListener;
import de.jallefen.module.deviceserver.server.filetransfer.FFileTransferException;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferDownloader extends AbstractFileTransfer implements FileTransferDownloadListener {

	@Autowired
	private FileTransferFactory	fileTransferFactory;

	private FileTransferDownload	currentDownload;

	public FileTransferDownloader(final long pImei) {
		super(pImei);
	}

	/**
	 * Payloads up to 65536 bytes get an extended download. For example, 70000 bytes leaves no
	 * download and throws, and so does a factory that returns null.
	 */
	public void download(final byte[] pData, final FileTransferDownloadListener pListener) throws FFileTransferException {
		final int tSize = pData.length;
		FileTransferDownload tDownload = null;
		// check download possibilities
		if (tSize <= 65536) {
			tDownload = fileTransferFactory.createExtendedDownload(getImei(), pData);
		}

		if (tDownload == null) {
			throw new FFileTransferException("File too large for device downloader, size: " + tSize);
		}

		// Registering this object as well lets it see the outcome alongside the caller.
		tDownload.startDownload(pListener, this);
	}

	@Override
	public void success(final long pImei) {
		currentDownload = null;
	}

	@Override
	public void blocked(final long pImei) {
	}

	@Override
	public void notConnected(final long pImei) {
		currentDownload = null;
	}

	@Override
	public void timeoutReceived(final long pImei) {
		currentDownload = null;
	}

	@Override
	public void errorReceived(final long pImei) {
		currentDownload = null;
	}

}
