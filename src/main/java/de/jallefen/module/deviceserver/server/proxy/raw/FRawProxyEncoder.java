/*
 * Turns outbound messages into CRLF-terminated text lines encoded with the platform default
 * charset. A list produces one "$"-prefixed line per element, and any other object produces a
 * single line.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FRawProxyEncoder implements ProtocolEncoder {

	@Override
	public void encode(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) throws Exception {
		// Example: a list of "A" and 12 becomes "$A\r\n$12\r\n"; an empty list writes an empty
		// buffer.
		if (pMessage instanceof List<?>) {
			StringBuilder	tData = new StringBuilder();
			@SuppressWarnings("unchecked")
			List<Object>	tRawData = (List<Object>)pMessage;
			
			for (Object tRawDataLine : tRawData) {
				tData.append("$");
				tData.append(tRawDataLine.toString());
				tData.append("\r\n");
			}
			
			IoBuffer tBuffer = IoBuffer.wrap(tData.toString().getBytes());
			pOut.write(tBuffer);
		} else {
			// Example: the "ping" heartbeat goes out as "ping\r\n".
			IoBuffer tBuffer = IoBuffer.wrap((pMessage.toString() + "\r\n").getBytes());
			pOut.write(tBuffer);
		}
	}

	@Override
	public void dispose(IoSession pSession) throws Exception {
	}
}
