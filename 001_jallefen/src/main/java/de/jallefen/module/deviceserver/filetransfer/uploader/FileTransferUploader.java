/*
 * Queues file slots for one device as a bit mask and uploads them one at a time. addUploads merges
 * new slots into the mask, then startNextUpload either restarts the existing current upload or
 * creates one for the highest queued slot. The upload reports back through the listener callbacks.
 * A complete upload clears its bit and starts the next one, an incomplete one goes to a retry
 * reset, and an abort restarts the same upload. The mask is also the lock that guards itself and
 * currentUpload.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import de.jallefen.module.deviceserver.filetransfer.AbstractFileTransfer;
import de.jallefen.module.deviceserver.filetransfer.FileTransferFactory;
import de.jallefen.module.deviceserver.filetransfer.uploader.retry.FileTransferUploadRetryReset;
import de.jallefen.module.deviceserver.utils.BitMask;
import de.jallefen.util.FStringUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class FileTransferUploader extends AbstractFileTransfer implements FileTransferUploadListener {

	@Autowired
	private FileTransferFactory	fileTransferFactory;

	/**
	 * Each set bit is a queued slot, and a bit is cleared only once its upload completes, so the
	 * slot in progress stays set.
	 */
	private final BitMask				queuedUploads	= BitMask.emptyBitMask();

	/**
	 * Null only between uploads; it stays set after an abort so the same slot is started again.
	 */
	private FileTransferUpload	currentUpload;

	public FileTransferUploader(final long pImei) {
		super(pImei);
	}

	public void addUploads(final BitMask pUploads) {
		logger.debug("[{}] Adding new uploads, incoming files {}", getImei(), //
			FStringUtils.arrayToCommaDelimitedString(pUploads.toBitList()));
		logger.debug("[{}] Old upload list: {}", getImei(), //
			FStringUtils.arrayToCommaDelimitedString(queuedUploads.toBitList()));

		synchronized (queuedUploads) {
			queuedUploads.or(pUploads);
		}

		logger.debug("[{}] New upload list: {}", getImei(), //
			FStringUtils.arrayToCommaDelimitedString(queuedUploads.toBitList()));

		startNextUpload();
	}

	public void startNextUpload() {
		logger.debug("[{}] Starting next upload", getImei());

		synchronized (queuedUploads) {
			// A running upload is left alone, and newly added bits wait until its finish callback
			// calls this method again.
			if (currentUpload != null && currentUpload.isRunning()) {
				logger.debug("[{}] Running upload detected: {}", getImei(), //
					currentUpload.getUploadData().getFileSlot());

				return;
			}

			if (currentUpload == null) {
				if (queuedUploads.isEmpty()) {
					logger.debug("[{}] No available uploads", getImei());
					return;
				}

				// Highest slot first: with slots 1 and 3 queued, slot 3 uploads before slot 1.
				final int nextFile = queuedUploads.getHighestBit();
				logger.debug("[{}] Creating new upload: {}", getImei(), nextFile);
				currentUpload = fileTransferFactory.createUpload(getImei(), nextFile);
			}

			logger.debug("[{}] Starting upload: {}", getImei(), //
				currentUpload.getUploadData().getFileSlot());

			currentUpload.start(this);
		}
	}

	@Override
	public void uploadStarted(final FileTransferUpload pUpload) {
	}

	@Override
	public void uploadAborted(final FileTransferUpload pUpload) {
		startNextUpload();
	}

	@Override
	public void uploadFinished(final FileTransferUpload pUpload) {
		logger.debug("[{}] Upload finished", getImei());

		// A complete upload that also has an error is still dequeued, not retried.
		if (pUpload.getUploadData().isComplete()) {
			logger.debug("[{}] Upload is complete", getImei());
			if (pUpload.getUploadData().isError()) {
				logger.debug("[{}] Upload throws error", getImei());
			}

			// Clearing the bit and nulling the upload under one lock keeps startNextUpload from
			// restarting a finished upload.
			synchronized (queuedUploads) {
				queuedUploads.clearBit(pUpload.getUploadData().getFileSlot());
				currentUpload = null;
			}

			startNextUpload();
		} else {
			logger.debug("[{}] Upload is incomplete", getImei());
			new FileTransferUploadRetryReset().retry(this);
		}
	}

	/**
	 * Returns the live mask itself, which this class changes only while holding its lock.
	 */
	public BitMask getQueuedUploads() {
		return queuedUploads;
	}

}
