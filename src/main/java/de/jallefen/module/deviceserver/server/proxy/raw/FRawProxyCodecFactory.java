/*
 * Hands out a new raw-proxy encoder and decoder on each call. Outbound messages are written as
 * text lines, and everything received is discarded.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class FRawProxyCodecFactory implements ProtocolCodecFactory {
	@Override
	public ProtocolEncoder getEncoder(IoSession pSession) throws Exception {
		return new FRawProxyEncoder();
	}
	
	@Override
	public ProtocolDecoder getDecoder(IoSession pSession) throws Exception {

		return new FRawProxyDecoder();
	}
}
