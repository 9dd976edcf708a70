package de.jallefen.net.mina.util;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Helpers for MINA {@link IoBuffer}s.
 */
public final class IoBufferHelper {

	private IoBufferHelper() {
	}

	/**
	 * Copies the remaining bytes of a buffer without moving its position.
	 *
	 * @param pBuffer the buffer.
	 * @return the bytes from the position to the limit.
	 */
	public static byte[] getBytes(IoBuffer pBuffer) {
		byte[] tBytes = new byte[pBuffer.remaining()];
		pBuffer.duplicate().get(tBytes);
		return tBytes;
	}
}
