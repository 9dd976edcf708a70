package de.jallefen.net.mina.codec.decoder.binary;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Base of the decoders {@link de.jallefen.net.mina.codec.decoder.MainDecoder} hands binary
 * blocks to while a session is in a binary data mode (history, camera, file transfer).
 */
public abstract class AbstractBinaryDecoder {

	/** The logger of the decoder. */
	protected FLogger mLogger = FLoggerFactory.getLogger(getClass());

	/**
	 * Decodes one binary block from the buffer.
	 *
	 * @param pSession the device session (its "CONFIG" attribute holds the SessionConfig).
	 * @param pIn the received bytes, starting at the block.
	 * @param pOut where decoded transmissions go.
	 * @return true when the block is complete and decoded (the session goes back to text mode),
	 *         false when more data is needed (the caller resets the buffer position).
	 * @throws Exception on malformed data.
	 */
	public abstract boolean decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception;

	/**
	 * Reads one block as the binary modes frame it: a 16 bit length (big endian) and that many bytes.
	 *
	 * @param pIn the received bytes, starting at the block.
	 * @return the block's bytes, or null when more data is needed.
	 */
	protected byte[] readBlock(IoBuffer pIn) {
		if (pIn.remaining() < 2)
			return null;
		int tLength = pIn.getUnsignedShort();
		if (pIn.remaining() < tLength)
			return null;
		byte[] tData = new byte[tLength];
		pIn.get(tData);
		return tData;
	}
}
