/*
 * Rebuilds responses that may arrive in pieces. CumulativeProtocolDecoder keeps unread bytes and
 * calls doDecode again when more arrive. doDecode emits a response only once the head and the full
 * Content-Length body are present. The status code is then matched against the known statuses.
 */
package de.jallefen.module.deviceserver.server.simplex;

import de.jallefen.module.deviceserver.server.simplex.http.DefaultHttpResponse;
import de.jallefen.module.deviceserver.server.simplex.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Decodes the HTTP response of a simplex server into a {@link DefaultHttpResponse} (client side); its status is
 * <code>null</code> if it is none of {@link HttpResponseStatus}.
 */
public class FSimplexResponseDecoder extends CumulativeProtocolDecoder {

	@Override
	protected boolean doDecode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		int tStart = pIn.position();
		byte[] tBytes = new byte[pIn.remaining()];
		pIn.get(tBytes);
		String tText = new String(tBytes, StandardCharsets.ISO_8859_1);
		int tHeadEnd = tText.indexOf("\r\n\r\n");
		// A head without a Content-Length line counts as having an empty body.
		int tLength = 0;
		if (tHeadEnd >= 0) {
			for (String tLine : tText.substring(0, tHeadEnd).split("\r\n")) {
				if (tLine.toLowerCase().startsWith("content-length:")) {
					tLength = Integer.parseInt(tLine.substring(15).trim());
				}
			}
		}
		// The response is incomplete here. Rewinding and returning false makes the base class keep
		// the bytes until the next read.
		if (tHeadEnd < 0 || tBytes.length < tHeadEnd + 4 + tLength) {
			pIn.position(tStart);
			return false;
		}
		// For example, "HTTP/1.1 404 Not Found" splits into the version, "404" and "Not Found".
		// The limit of 3 keeps spaces inside the reason phrase.
		String[] tStatusLine = tText.substring(0, tText.indexOf("\r\n")).split(" ", 3);
		DefaultHttpResponse tResponse = new DefaultHttpResponse();
		tResponse.setStatus(null);
		for (HttpResponseStatus tStatus : HttpResponseStatus.values()) {
			if (String.valueOf(tStatus.getCode()).equals(tStatusLine[1])) {
				tResponse.setStatus(tStatus);
			}
		}
		tResponse.setStatusReasonPhrase(tStatusLine.length > 2 ? tStatusLine[2] : "");
		tResponse.setContent(IoBuffer.wrap(tBytes, tHeadEnd + 4, tLength));
		// Bytes after this body stay in the buffer. Returning true lets the base class try to
		// decode another response from them.
		pIn.position(tStart + tHeadEnd + 4 + tLength);
		pOut.write(tResponse);
		return true;
	}
}
