/*
 * Keeps one uploader and one downloader per device IMEI. Each is created through the factory on
 * its first request and reused afterwards. As a session listener it reacts when a device session
 * is added or replaced: it takes the session key as the IMEI and asks that device's uploader to
 * start its next queued upload.
 */
package de.jallefen.module.deviceserver.filetransfer;

import de.jallefen.module.deviceserver.filetransfer.downloader.FileTransferDownloader;
import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploader;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.ISessionListener;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferMgr implements ISessionListener {

	@Autowired
	private FileTransferFactory					fileTransferFactory;

	/**
	 * Keyed by IMEI and filled only by getUploader, so startNextUpload finds entries only for
	 * devices that were already asked for an uploader.
	 */
	private Map<Long, FileTransferUploader>		uploaderMap		= new HashMap<>();
	private Map<Long, FileTransferDownloader>	downloaderMap	= new HashMap<>();

	public FileTransferUploader getUploader(final long pImei) {
		FileTransferUploader tUploader = uploaderMap.get(pImei);
		if (tUploader == null) {
			tUploader = fileTransferFactory.createUploader(pImei);
			uploaderMap.put(pImei, tUploader);
		}

		return tUploader;
	}

	public FileTransferDownloader getDownloader(final long pImei) {
		FileTransferDownloader tDownloader = downloaderMap.get(pImei);
		if (tDownloader == null) {
			tDownloader = fileTransferFactory.createDownloader(pImei);
			downloaderMap.put(pImei, tDownloader);
		}

		return tDownloader;
	}

	@Override
	public void sessionAdded(final FAbstractServerSession pServerSession) {
		startNextUpload(pServerSession.getSessionKey());
	}

	@Override
	public void sessionRemoved(final FAbstractServerSession pServerSession) {
	}

	@Override
	public void sessionReplaced(final FAbstractServerSession pServerSession) {
		startNextUpload(pServerSession.getSessionKey());
	}

	/**
	 * Looks up without creating, so a session for a device that never had an uploader starts
	 * nothing.
	 */
	private void startNextUpload(final long pImei) {
		final FileTransferUploader tUploader = uploaderMap.get(pImei);
		if (tUploader != null) {
			tUploader.startNextUpload();
		}
	}

}
