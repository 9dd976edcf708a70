/*
 * Serialises an outgoing request into one buffer: the request line, a fixed XML Content-Type, a
 * Content-Length and a blank line, then the body.
 */
package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.module.deviceserver.server.simplex.http.DefaultHttpRequest;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes a {@link DefaultHttpRequest} with an XML body (client side, a connector to a simplex server).
 */
public class FSimplexRequestEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) throws Exception {
		DefaultHttpRequest tRequest = (DefaultHttpRequest) pMessage;
		IoBuffer tContent = tRequest.getContent();
		// The head is written as ISO-8859-1, which gives one byte per character. Content-Length
		// counts only the body bytes still remaining.
		byte[] tBytes = (tRequest.getRequestLine() + "\r\nContent-Type: text/xml\r\nContent-Length: " + tContent.remaining() + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1);
		IoBuffer tBuffer = IoBuffer.allocate(tBytes.length + tContent.remaining());
		// duplicate reads the body through its own position, so the request's content buffer is
		// not consumed. flip then readies the buffer for writing out.
		tBuffer.put(tBytes).put(tContent.duplicate()).flip();
		pOut.write(tBuffer);
	}
}
