/*
 * Turns outgoing debug console messages into bytes: IoBuffers pass through unchanged, while
 * Strings and other objects (through toString) are encoded with the platform default charset and
 * wrapped in a new buffer.
 */
package de.jallefen.module.deviceserver.server.debug;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class DebugEncoder extends ProtocolEncoderAdapter {

    //
    // Public methods (ProtocolEncoderAdapter)

    @Override
    public void encode(IoSession pSession, Object pMsg, ProtocolEncoderOutput pOut) throws Exception {

        if (pMsg instanceof IoBuffer) {

            pOut.write(pMsg);

        } else if (pMsg instanceof String) {

            pOut.write(IoBuffer.wrap(((String) pMsg).getBytes()));
        } else {

            // A null message lands here and throws NullPointerException.
            pOut.write(IoBuffer.wrap(pMsg.toString().getBytes()));
        }
    }
}
