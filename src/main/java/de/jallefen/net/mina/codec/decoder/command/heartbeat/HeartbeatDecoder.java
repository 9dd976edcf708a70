/*
 * Answers a heartbeat as soon as its header arrives by writing an alive line and closing the
 * session, then does no further decoding. It needs no device session.
 */
package de.jallefen.net.mina.codec.decoder.command.heartbeat;

import de.jallefen.FException;
import de.jallefen.net.mina.codec.decoder.command.ICommandDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Replies to heartbeat messages from devices with an alive message and closes
 * the session.
 * 
 */
public class HeartbeatDecoder implements ICommandDecoder {

	@Override
	public boolean requiresDeviceSession() {
		return false;
	}

	@Override
	public boolean decodeHeader(IoSession pSession, IoBuffer pIn,
			ProtocolDecoderOutput pOut) throws FException {
		// Answer with alive message.
		pSession.write("Alive\r\n");
		// close(false) lets MINA flush the queued alive write before the session closes, instead
		// of dropping it.
		pSession.close(false);

		// Returns false here and in every hook below, because the session is already closing once
		// the header has been handled.
		return false;
	}

	@Override
	public boolean decodeBody(IoSession pSession, IoBuffer pIn,
			ProtocolDecoderOutput pOut) throws FException {
		return false;
	}

	@Override
	public boolean decodeEnd(IoSession pSession, byte[] pIn,
			ProtocolDecoderOutput pOut) throws FException {
		return false;
	}

	@Override
	public boolean flushMessage(IoSession pSession, ProtocolDecoderOutput pOut)
			throws FException {
		return false;
	}

	@Override
	public boolean sendMessage(IoSession pSession, ProtocolDecoderOutput pOut)
			throws FException {
		return false;
	}

}
