package de.jallefen.module.deviceserver.utils;

import de.jallefen.util.FCRC16;

/**
 * Checks of the CRCs the device sends with file transfer packets.
 */
public final class CrcUtil {

	private CrcUtil() {
	}

	/**
	 * Checks data against the CRC-16 the device computed over it (CRC-16/CCITT, start value 0, as {@link FCRC16}).
	 *
	 * @param pData the data.
	 * @param pCrc the CRC the device sent (16 bit).
	 * @return true if the CRC of the data is the given one.
	 */
	public static boolean validateCRC16(byte[] pData, int pCrc) {
		return pData != null && FCRC16.doCRC16Cumul(0, pData, 0, pData.length) == (pCrc & 0xFFFF);
	}
}
