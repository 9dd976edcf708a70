package de.jallefen.module.deviceserver.server.simplex;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.statemachine.DecodingStateProtocolDecoder;

/**
 * Decodes the HTTP POSTs of the simplex gateway into {@link FSimplexTransmission}s (server side). The codec factory
 * hands out a new decoder for each read, so the decoding state of a request that arrives in parts is kept in the session.
 */
public class FSimplexRequestDecoder extends ProtocolDecoderAdapter {

	private static final AttributeKey DECODER = new AttributeKey(FSimplexRequestDecoder.class, "decoder");

	@Override
	public void decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		DecodingStateProtocolDecoder tDecoder = (DecodingStateProtocolDecoder) pSession.getAttribute(DECODER);
		if (tDecoder == null) {
			tDecoder = new DecodingStateProtocolDecoder(new FSimplexHttpRequestDecodingState());
			pSession.setAttribute(DECODER, tDecoder);
		}
		tDecoder.decode(pSession, pIn, pOut);
	}
}
