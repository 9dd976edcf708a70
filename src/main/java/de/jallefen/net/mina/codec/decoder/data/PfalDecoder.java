/*
 * Stores the raw text of a data block as a transmission value after checking that the session has
 * a current transmission.
 */
package de.jallefen.net.mina.codec.decoder.data;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;

/**
 * Extracts PFAL responses from a data stream and stores them,
 * without a leading comma, as value "pfal" of the current transmission.
 */
public class PfalDecoder implements IDataDecoder {
    
    public static final String KEY = "PFAL";
    
    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void decode(IoSession pSession, byte[] pIn) throws FException {

        SessionConfig tConfig = (SessionConfig) pSession.getAttribute(SessionConfig.CONFIG);
        FCommandTransmission tTransmission = tConfig.getTransmission();

        if (tTransmission == null) {
            throw new DecoderStateException("No transmission object available on current session.");
        }

        // The bytes are decoded with the platform default charset.
        String pfal = new String(pIn);
        
        // Only one leading comma is removed, so ",,x" is stored as ",x".
        if (pfal.startsWith(",")) {
            pfal = pfal.substring(1);
        }

        tTransmission.addValue("pfal", pfal);
    }
}
