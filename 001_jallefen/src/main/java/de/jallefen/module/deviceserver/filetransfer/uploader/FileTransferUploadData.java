/*
 * Mutable state of one slot upload: the target size, the bytes received and the content gathered
 * so far, plus the last packet. Together these decide whether a restart can resume.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import org.apache.commons.lang.ArrayUtils;

public class FileTransferUploadData {

	private final long									imei;
	private final int										fileSlot;
	private int													fileSize;
	private int													transferredSize;
	private byte[]											fileData;
	private boolean											complete;
	private boolean											error;

	private FileTransferUploadPacket	lastPacket;

	public FileTransferUploadData(final long pImei, final int pFileSlot) {
		imei = pImei;
		fileSlot = pFileSlot;
	}

	/**
	 * Clears progress and content but leaves the error flag, IMEI and slot unchanged.
	 */
	public void reset() {
		fileSize = 0;
		transferredSize = 0;
		fileData = null;
		complete = false;
		lastPacket = null;
	}

	public void addUploadPacket(final FileTransferUploadPacket pPacket) {
		if (pPacket != null) {
			lastPacket = pPacket;
			transferredSize += pPacket.getLength();
			// With no earlier data, addAll returns a copy of the packet data; later packets are
			// appended, so the content grows in arrival order.
			fileData = ArrayUtils.addAll(fileData, pPacket.getData());
		}
	}

	public boolean isContinuable() {
		// For example, a size of 1000 with 400 bytes counted and a packet stored gives true; 1000
		// of 1000, or a size of 0, gives false.
		return lastPacket != null && fileSize > 0 && transferredSize < fileSize;
	}

	public long getImei() {
		return imei;
	}

	public int getFileSlot() {
		return fileSlot;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(final int pFileSize) {
		fileSize = pFileSize;
	}

	public FileTransferUploadPacket getLastPacket() {
		return lastPacket;
	}

	public int getTransferredSize() {
		return transferredSize;
	}

	public byte[] getFileData() {
		return fileData;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(final boolean pComplete) {
		complete = pComplete;
	}

	public boolean isError() {
		return error;
	}

	public void setError(final boolean pError) {
		error = pError;
	}
}
