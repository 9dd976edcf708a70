/*
 * A ping carries only a header: afterDecodeHeader runs the end-of-message handling at once and
 * returns false, so no body decoding follows.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FPingTransmission;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FPingDecoder extends FAbstractCommandDecoder<FPingTransmission> {

	@Override
	public final boolean afterDecodeHeader( IoSession pSession, byte[] pData, ProtocolDecoderOutput pOut ) throws FException {
		super.decodeEnd( pSession, pData, pOut );
		return false;
	}
}
