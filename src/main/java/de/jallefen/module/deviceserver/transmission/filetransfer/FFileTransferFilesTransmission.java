/*
 * Carries a BitMask of files on a command transmission; the mask is null until set, and the getter
 * returns whatever reference was last stored.
 */
package de.jallefen.module.deviceserver.transmission.filetransfer;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.utils.BitMask;

public class FFileTransferFilesTransmission extends FCommandTransmission {

	//== FIELDS ========================================================================================================

	private BitMask fileMask;

	//== PUBLIC METHODS ================================================================================================

	public BitMask getFileMask() {
		return fileMask;
	}

	/**
	 * Keeps the passed reference itself, not a copy, and accepts null.
	 */
	public void setFileMask(final BitMask pFileMask) {
		fileMask = pFileMask;
	}

}
