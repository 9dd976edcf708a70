/*
 * After the base class has parsed a header into a camera-data transmission, this switches the
 * session config to the DATA_CAMERA read mode, which the debug log calls binary camera mode.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FCameraDataTransmission;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FCameraDataReadDecoder extends FAbstractCommandDecoder<FCameraDataTransmission> {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean afterDecodeHeader(final IoSession pSession, final byte[] pIn, final ProtocolDecoderOutput pOut)
            throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        // The mode stays set on the shared session config after this call returns; nothing here
        // resets it.
        tConfig.setDataMode(SessionConfig.READ_DATA_MODES.DATA_CAMERA);

        mLogger.debug("[{}] switched to binary camera mode.", tConfig.getSessionId());

        return true;
    }

}
