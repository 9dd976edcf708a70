/*
 * Serialises a response into one buffer: the status line, an optional Content-Type, a
 * Content-Length and Connection: close, then the body.
 */
package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.module.deviceserver.server.simplex.http.DefaultHttpResponse;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Encodes the {@link DefaultHttpResponse} to the simplex gateway (server side); the connection is closed after it.
 */
public class FSimplexResponseEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) throws Exception {
		DefaultHttpResponse tResponse = (DefaultHttpResponse) pMessage;
		IoBuffer tContent = tResponse.getContent();
		// Builds a line such as "HTTP/1.1 200 OK" from the status code and the reason phrase.
		StringBuilder tHead = new StringBuilder("HTTP/1.1 ").append(tResponse.getStatus().getCode()).append(' ')
				.append(tResponse.getStatusReasonPhrase()).append("\r\n");
		// The Content-Type header is written only when a content type is set.
		if (tResponse.getContentType() != null) {
			tHead.append("Content-Type: ").append(tResponse.getContentType()).append("\r\n");
		}
		// Content-Length is the number of content bytes remaining. "Connection: close" tells the
		// gateway that no further request follows on this connection.
		tHead.append("Content-Length: ").append(tContent.remaining()).append("\r\nConnection: close\r\n\r\n");
		byte[] tBytes = tHead.toString().getBytes(StandardCharsets.ISO_8859_1);
		IoBuffer tBuffer = IoBuffer.allocate(tBytes.length + tContent.remaining());
		// duplicate leaves the response's content position untouched, so its bytes are not
		// consumed by encoding.
		tBuffer.put(tBytes).put(tContent.duplicate()).flip();
		pOut.write(tBuffer);
	}
}
