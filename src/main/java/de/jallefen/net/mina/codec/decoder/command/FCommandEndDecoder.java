/*
 * Handles an end frame by passing it to whichever decoder opened the current command on this
 * session, instead of decoding a header of its own.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decoder for command end.
 * 
 */
public class FCommandEndDecoder extends FAbstractCommandDecoder<FCommandTransmission> {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean beforeDecodeHeader(final IoSession pSession, final byte[] pData, 
            final ProtocolDecoderOutput pOut) throws FException {
        final SessionConfig tConfig = (SessionConfig) pSession.getAttribute("CONFIG");
        final ICommandDecoder tDecoder = tConfig.getActiveDecoder();
        
        // A decoder is recorded only by a preceding start frame's decodeHeader and cleared again
        // by decodeEnd, so an end frame arriving alone fails here.
        if (tDecoder == null) {
            throw new DecoderStateException("An <end> frame can't occur without <start> frame! Data will be ignored.");
        }

        tDecoder.decodeEnd(pSession, pData, pOut);

        // Returning false stops the base decodeHeader before it creates a new transmission and
        // overwrites the session's state.
        return false;
    }
}
