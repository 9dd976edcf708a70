/*
 * Carries one int file size on a command transmission through a plain getter and setter; the value
 * is zero until setFileSize is called.
 */
package de.jallefen.module.deviceserver.transmission.filetransfer;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FFileTransferFileSizeTransmission extends FCommandTransmission {

	//== FIELDS ========================================================================================================

	private int mFileSize;

	//== PUBLIC METHODS ================================================================================================

	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Stores the value as given; negative sizes are not rejected.
	 */
	public void setFileSize(final int pFileSize) {
		mFileSize = pFileSize;
	}

}
