package de.jallefen.net.mina.codec.decoder.binary;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FCameraDataTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes a block of camera data that follows a camera data header (the session is then in
 * {@link SessionConfig.READ_DATA_MODES#DATA_CAMERA}). A block is framed like a binary history block:
 * a 16 bit length (big endian) followed by that many bytes. The bytes are appended to the data of the
 * session's current {@link FCameraDataTransmission}.
 */
public class BinaryCameraDecoder extends AbstractBinaryDecoder {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		byte[] tData = readBlock(pIn);
		if (tData == null)
			return false;
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
		FCommandTransmission tTransmission = tConfig.getTransmission();
		if (tTransmission instanceof FCameraDataTransmission) {
			FCameraDataTransmission tCamera = (FCameraDataTransmission) tTransmission;
			tCamera.setData(tCamera.getData() == null ? tData : ArrayUtils.addAll(tCamera.getData(), tData));
		}
		else
			mLogger.warn("[{}] Camera data without a camera transmission: {} bytes dropped", tConfig.getSessionId(), tData.length);
		return true;
	}
}
