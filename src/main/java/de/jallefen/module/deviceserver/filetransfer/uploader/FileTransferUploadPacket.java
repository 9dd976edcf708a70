package de.jallefen.module.deviceserver.filetransfer.uploader;

/**
 * One packet of a file the device sends to the server (answer to <code>File.GetPacket</code>): its bytes and
 * the CRC16 the device sent with it.
 */
public class FileTransferUploadPacket {

	private final byte[] mData;

	private byte[] mCrc = new byte[0];

	/**
	 * @param pData the bytes of the packet.
	 */
	public FileTransferUploadPacket(byte[] pData) {
		mData = pData == null ? new byte[0] : pData;
	}

	/**
	 * @return the bytes of the packet.
	 */
	public byte[] getData() {
		return mData;
	}

	/**
	 * @return the number of bytes of the packet.
	 */
	public int getLength() {
		return mData.length;
	}

	/**
	 * @param pCrc the CRC the device sent (big endian bytes).
	 */
	public void setCrc(byte[] pCrc) {
		mCrc = pCrc == null ? new byte[0] : pCrc;
	}

	/**
	 * @return the CRC as an unsigned number (big endian).
	 */
	public int getCrcAsInt() {
		int tCrc = 0;
		for (byte tByte : mCrc)
			tCrc = (tCrc << 8) | (tByte & 0xFF);
		return tCrc;
	}
}
