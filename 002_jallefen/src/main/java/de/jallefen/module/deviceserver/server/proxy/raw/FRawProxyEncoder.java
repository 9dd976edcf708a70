/*
 * Turns outgoing objects into CR LF terminated text lines for a raw proxy peer. A list becomes one
 * buffer holding every element as its own line, and any other object becomes a single line taken
 * from its toString.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encoder for raw proxy connections; each line is terminated by CR LF,
 * lines of a list are additionally prefixed with "$".
 */
public class FRawProxyEncoder implements ProtocolEncoder {

    @Override
    public void encode(final IoSession pSession, final Object pMessage, final ProtocolEncoderOutput pOut) throws Exception {

        // List branch: each element becomes "$" + toString + CR LF, joined in list order, so ["a",
        // "b"] is written as "$a\r\n$b\r\n" in one buffer and one write.
        if (pMessage instanceof List<?>) {

            StringBuilder tData = new StringBuilder();
            List<?> tRawData = (List<?>)pMessage;

            for (Object tRawDataLine : tRawData) {
                tData.append("$");
                tData.append(tRawDataLine.toString());
                tData.append("\r\n");
            }
            // String.getBytes without an argument encodes with the platform default charset.
            IoBuffer tBuffer = IoBuffer.wrap(tData.toString().getBytes());

            pOut.write(tBuffer);

        } else {
            // Single object branch: the keep-alive "ping" string is sent as "ping\r\n".
            IoBuffer tBuffer = IoBuffer.wrap((pMessage.toString() + "\r\n").getBytes());
            pOut.write(tBuffer);
        }

    }

    @Override
    public void dispose(final IoSession pSession) throws Exception {

    }

}
