/*
 * Queues file slots for one device as bits in a mask and runs at most one upload at a time.
 * addUploads merges new slots, then startNextUpload keeps a live upload, stops an expired one, or
 * creates one through the factory for the highest queued slot. Finish and abort callbacks call
 * startNextUpload again, so the queue drains slot by slot, with the mask also serving as the lock
 * for currentUpload.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import de.jallefen.module.deviceserver.filetransfer.AbstractFileTransfer;
import de.jallefen.module.deviceserver.filetransfer.FileTransferConstants;
import de.jallefen.module.deviceserver.filetransfer.FileTransferFactory;
import de.jallefen.module.deviceserver.filetransfer.uploader.retry.FileTransferUploadRetryReset;
import de.jallefen.module.deviceserver.utils.BitMask;
import de.jallefen.util.FStringUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploader extends AbstractFileTransfer implements
                                                              FileTransferUploadListener {

	/**
	 * Bit n set means slot n is waiting; the same object is the monitor for all queue and
	 * currentUpload changes.
	 */
	private final BitMask queuedUploads = BitMask.emptyBitMask();

	@Autowired
	private FileTransferFactory    fileTransferFactory;

	/**
	 * Null means no upload is active for this device.
	 */
	private FileTransferUpload currentUpload;

	public FileTransferUploader(long imei) {
		super(imei);
	}

	public void addUploads(BitMask uploads) {
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Adding new uploads, incoming files {}", getImei(),
		             FStringUtils.arrayToCommaDelimitedString(uploads.toBitList()));
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Old upload list: {}", getImei(),
		             FStringUtils.arrayToCommaDelimitedString(queuedUploads.toBitList()));
		synchronized(queuedUploads) {
			// OR merges, so re-adding a queued slot changes nothing.
			queuedUploads.or(uploads);
		}
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] New upload list: {}", getImei(),
		             FStringUtils.arrayToCommaDelimitedString(queuedUploads.toBitList()));
		// Safe to call while an upload runs, since startNextUpload returns early then.
		startNextUpload();
	}

	public void startNextUpload() {
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Starting next upload", getImei());

		synchronized(queuedUploads) {
			// A non-null upload that is not running skips both blocks and is started again, not
			// replaced.
			if (currentUpload != null && currentUpload.isRunning()) {
				if (!currentUpload.isExpired()) {
					logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Running upload detected: {}", getImei(), currentUpload.getUploadData().getFileSlot());
					return;
				}
				logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Running upload is expired: {}", getImei(), currentUpload.getUploadData().getFileSlot());
				currentUpload.stop();
				currentUpload = null;
			}

			if (currentUpload == null) {
				if (queuedUploads.isEmpty()) {
					logger.debug(FileTransferConstants.FILETRANSFER, "[{}] No available uploads", getImei());
					return;
				}

				// Highest slot goes first, e.g. queue {1,4} starts slot 4; the bit stays set until
				// uploadFinished clears it.
				int nextFile = queuedUploads.getHighestBit();
				logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Creating new upload: {}", getImei(), nextFile);
				currentUpload = fileTransferFactory.createUpload(getImei(), nextFile);
			}

			logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Starting upload: {}", getImei(), currentUpload.getUploadData().getFileSlot());
			currentUpload.start(this);
		}
	}

	@Override
	public void uploadStarted(FileTransferUpload upload) {

	}

	@Override
	public void uploadAborted(FileTransferUpload upload) {
		// Abort keeps the slot and currentUpload, so a stopped upload is restarted.
		startNextUpload();
	}

	@Override
	public void uploadFinished(FileTransferUpload upload) {
		logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Upload finished", getImei());
		FileTransferUploadData uploadData = upload.getUploadData();

		if (!uploadData.isComplete() && !uploadData.isError()) {
			logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Upload is incomplete", getImei());
			// The slot is still cleared below even after a retry reset.
			new FileTransferUploadRetryReset().retry(this);
		}

		if (uploadData.isComplete() && !uploadData.isError()) {
			logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Upload is complete", getImei());
		} else {
			logger.debug(FileTransferConstants.FILETRANSFER, "[{}] Upload failed with error", getImei());
		}

		synchronized(queuedUploads) {
			queuedUploads.clearBit(upload.getUploadData().getFileSlot());
			currentUpload.stop();
			currentUpload = null;
		}
		startNextUpload();
	}

	/**
	 * Returns the live mask itself, which is also the lock object.
	 */
	public BitMask getQueuedUploads() {
		return queuedUploads;
	}
}
