package de.jallefen.module.deviceserver.transmission.filetransfer;

import de.jallefen.module.deviceserver.filetransfer.uploader.FileTransferUploadPacket;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

/**
 * The device's answer to <code>File.GetPacket</code>: the binary packet (collected as raw data of the
 * transmission) and its CRC.
 */
public class FFileTransferPacketTransmission extends FCommandTransmission {

	//== FIELDS ========================================================================================================

	private FileTransferUploadPacket mPacket;

	//== PUBLIC METHODS ================================================================================================

	/**
	 * @return the packet made of the raw data received so far (created on the first call).
	 */
	public FileTransferUploadPacket getPacket() {
		if (mPacket == null) {
			mPacket = new FileTransferUploadPacket(getRaw());
		}
		return mPacket;
	}

}
