package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

/**
 * KeyValueDecoder stores the incoming data as a string value under its key in the
 * current transmission.
 */
public class KeyValueDecoder implements IDataDecoder {

	protected String mKey;

	/**
	 * Create a new instance with the given key.
	 */
	public KeyValueDecoder(String pKey) {
		// A null key is accepted here and later used as the value key unchanged.
		mKey = pKey;
	}

	@Override
	public void decode(IoSession pSession, byte[] pIn) throws FException {

		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");

		FCommandTransmission tTransmission = tConfig.getTransmission();

		if (tTransmission == null) {
			throw new DecoderStateException("No transmission object available on current session.");
		}

		// new String(byte[]) decodes the bytes with the platform default charset.
		tTransmission.addValue(getKey(), new String(pIn));
	}

	public final void setKey(String pKey) {

		mKey = pKey;
	}

	@Override
	public final String getKey() {

		return mKey;
	}
}
