package de.jallefen.module.deviceserver.server.simplex;

import org.apache.mina.filter.codec.statemachine.DecodingStateProtocolDecoder;

/**
 * Decodes the HTTP POSTs of the simplex gateway into {@link FSimplexTransmission}s (server side).
 */
public class FSimplexRequestDecoder extends DecodingStateProtocolDecoder {

	/**
	 * Creates the decoder of one session.
	 */
	public FSimplexRequestDecoder() {
		super(new FSimplexHttpRequestDecodingState());
	}
}
