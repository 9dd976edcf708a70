/*
 * Mutable progress record for one file slot's upload, shared between FileTransferUpload and the
 * state machine events it fires. addUploadPacket appends a received packet, growing
 * transferredSize and fileData together and remembering it as lastPacket. reset clears progress
 * for a fresh attempt. imei and fileSlot are fixed, and the error and cancelled flags are kept by
 * reset.
 */
package de.jallefen.module.deviceserver.filetransfer.uploader;

import org.apache.commons.lang.ArrayUtils;

public class FileTransferUploadData {

	private final long imei;

	private final int fileSlot;

	private int fileSize;

	private int transferredSize;

	private byte[] fileData;

	private boolean complete;

	private boolean error;

	private boolean cancelled;

	private FileTransferUploadPacket lastPacket;

	public FileTransferUploadData(long imei, int fileSlot) {
		this.imei = imei;
		this.fileSlot = fileSlot;
	}

	/**
	 * error and cancelled are left unchanged, so a reset does not undo a cancel or an error flag.
	 */
	public void reset() {
		this.fileSize = 0;
		this.transferredSize = 0;
		this.fileData = null;
		this.complete = false;
		this.lastPacket = null;
	}

	/**
	 * A null packet is ignored. ArrayUtils.addAll copies the other array when one side is null, so
	 * the first packet starts fileData. Packets reporting lengths 512 and 256 leave
	 * transferredSize at 768.
	 */
	public void addUploadPacket(FileTransferUploadPacket packet) {
		if (packet != null) {
			this.lastPacket = packet;
			this.transferredSize += packet.getLength();
			this.fileData = ArrayUtils.addAll(this.fileData, packet.getData());
		}
	}

	public boolean isContinuable() {
		// True only when progress is partial: size 1000, 600 transferred and a last packet gives
		// true, while an unknown size of 0 or 1000 transferred gives false.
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

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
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

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
