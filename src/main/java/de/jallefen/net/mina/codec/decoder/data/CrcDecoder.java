/*
 * Stores the CRC value sent by a device on the session's current transmission and then switches
 * the session to file-transfer data mode.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

public class CrcDecoder implements IDataDecoder {

	// Class members.
	public static final String KEY = "CRC";

	@Override
	public String getKey() {
		return CrcDecoder.KEY;
	}

	@Override
	public void decode(IoSession pSession, byte[] pIn) throws FException {
		SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		FCommandTransmission tTransmission = tConfig.getTransmission();

		// Check if transmission is available.
		if (tTransmission == null)
			throw new DecoderStateException(
					"No transmission object available on current session.");

		// Append CRC.
		String tCrc = new String(pIn).replaceFirst("0x", "");
		// new String uses the platform default charset, and only the first "0x" is stripped, so
		// "0x1A2B" is stored as "1A2B" under key CRC. The data mode changes only after the value
		// is stored, and not at all when the transmission is missing.
		tTransmission.addValue(CrcDecoder.KEY, tCrc);

		// Update session config.
		tConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_FILETRANSFER);
	}

}
