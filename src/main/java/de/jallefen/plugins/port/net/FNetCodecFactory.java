package de.jallefen.plugins.port.net;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Raw codec of the network ports: the bytes pass unchanged. Each read is handed on as a copy in its own
 * {@link IoBuffer}; other messages than buffers are written as the bytes of their text.
 */
public class FNetCodecFactory implements ProtocolCodecFactory {

	private static final ProtocolEncoder sEncoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) {
			pOut.write(pMessage instanceof IoBuffer ? pMessage : IoBuffer.wrap(String.valueOf(pMessage).getBytes()));
		}
	};

	private static final ProtocolDecoder sDecoder = new ProtocolDecoderAdapter() {
		@Override
		public void decode(IoSession pSession, IoBuffer pIn, ProtocolDecoderOutput pOut) {
			IoBuffer tBytes = IoBuffer.allocate(pIn.remaining());
			tBytes.put(pIn);
			tBytes.flip();
			pOut.write(tBytes);
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession pSession) {
		return sEncoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession pSession) {
		return sDecoder;
	}
}
