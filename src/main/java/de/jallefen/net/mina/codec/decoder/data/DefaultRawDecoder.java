/*
 * Appends a raw data chunk to the session's current transmission and fails with a state error when
 * there is none.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

/**
 * Appends incoming raw data to the current transmission.
 * 
 */
public class DefaultRawDecoder implements IDataDecoder {

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void decode(IoSession pSession, byte[] pIn) throws FException {
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		FCommandTransmission tTransmission = tConfig.getTransmission();

		// Check if transmission is available.
		if (tTransmission == null)
			throw new DecoderStateException(
					"No transmission object available on current session.");

		// Chunks are appended in call order, so the raw content is complete only after every chunk
		// has passed through here.
		tTransmission.appendRaw(pIn);
	}

}
