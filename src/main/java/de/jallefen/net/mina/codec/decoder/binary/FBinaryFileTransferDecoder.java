package de.jallefen.net.mina.codec.decoder.binary;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes the binary packet of a file transfer (the device's answer to <code>File.GetPacket</code>);
 * the session is in {@link SessionConfig.READ_DATA_MODES#DATA_FILETRANSFER} after the packet's
 * <code>CRC:</code> line. The packet is framed like a binary history block: a 16 bit length (big endian)
 * followed by that many bytes, which are appended to the raw data of the session's current transmission
 * ({@link FCommandTransmission#appendRaw(byte[])}).
 */
public class FBinaryFileTransferDecoder extends AbstractBinaryDecoder {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		byte[] tData = readBlock(pIn);
		if (tData == null)
			return false;
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
		if (tConfig.getTransmission() != null)
			tConfig.getTransmission().appendRaw(tData);
		else
			mLogger.warn("[{}] File transfer packet without a transmission: {} bytes dropped", tConfig.getSessionId(), tData.length);
		return true;
	}
}
