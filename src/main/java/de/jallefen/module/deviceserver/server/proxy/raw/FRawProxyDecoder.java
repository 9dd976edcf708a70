/*
 * Discards all bytes received on a raw proxy session; no message is ever passed to the handler,
 * and the finish and dispose hooks do nothing.
 */
package de.jallefen.module.deviceserver.server.proxy.raw;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FRawProxyDecoder implements ProtocolDecoder {

	@Override
	public void decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) throws Exception {
		// Moving position to limit marks the whole buffer as consumed, so MINA keeps no leftover
		// bytes to offer again.
		pIn.position(pIn.limit());
	}

	@Override
	public void finishDecode(IoSession pSession, ProtocolDecoderOutput pOut) throws Exception {
	}

	@Override
	public void dispose(IoSession pSession) throws Exception {
	}

}
