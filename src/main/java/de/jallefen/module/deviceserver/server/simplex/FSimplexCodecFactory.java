/*
 * Chooses codecs by which side of the connection a session belongs to. Sessions of an IoAcceptor
 * decode requests and encode responses, and connector-side sessions encode requests and decode
 * responses.
 */
package de.jallefen.module.deviceserver.server.simplex;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class FSimplexCodecFactory implements ProtocolCodecFactory {
	
	@Override
	public ProtocolEncoder getEncoder(IoSession pSession) throws Exception {

		// The same factory instance can serve both a listening server and an outgoing client.
		return (pSession.getService() instanceof IoAcceptor) ?
					new FSimplexResponseEncoder() : 
					new FSimplexRequestEncoder();
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession pSession) throws Exception {

		return (pSession.getService() instanceof IoAcceptor) ?
					new FSimplexRequestDecoder() : 
					new FSimplexResponseDecoder();
	}
}
