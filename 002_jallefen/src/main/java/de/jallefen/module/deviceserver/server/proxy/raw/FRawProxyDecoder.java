/*
 * Decodes nothing: each incoming buffer is read to its end and dropped, and nothing is written to
 * the decoder output, so no decoded messages are produced from what the proxy peer sends.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decoder for raw proxy connections; incoming data is discarded.
 */
public class FRawProxyDecoder implements ProtocolDecoder {


    @Override
    public void decode(final IoSession pSession, final IoBuffer pIn, final ProtocolDecoderOutput pOut) throws Exception {
        // Jumping the position to the limit marks every received byte as consumed, leaving no
        // remaining bytes in the buffer.
        pIn.position(pIn.limit());



    }


    @Override
    public void finishDecode(final IoSession pSession, final ProtocolDecoderOutput pOut) throws Exception {

    }


    @Override
    public void dispose(final IoSession pSession) throws Exception {
    }
}
