/*
 * Handles a pushed GPS history. Header handling does nothing extra, and send writes the session's
 * current transmission to the decoder output, then clears it from the session config so the next
 * message starts with no transmission.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FGpsHistoryPushDecoder extends FAbstractCommandDecoder<FHistoryTransmission> {

	/**
	 * When true, send skips writing the transmission, but it is still cleared from the session.
	 */
	private boolean         mBlockSend  = false;

	public FGpsHistoryPushDecoder() {}

	// || +-------------------------------------------------------------+
	// || | Required State-Methods                                      |
	// || +-------------------------------------------------------------+

	@Override
	protected final boolean afterDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) {
		return true;
	}

	// || +-------------------------------------------------------------+
	// || | Abstract-Decoder-Hook-Methods                               |
	// || +-------------------------------------------------------------+

	@Override
	protected final boolean send( IoSession pSession, boolean pPartiallyDecoded, ProtocolDecoderOutput pOut ) throws FException {
		// The transmission is read straight from the session config, not through getTransmission,
		// and a missing one is an error.
		SessionConfig           tConfig         = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FCommandTransmission    tTransmission   = tConfig.getTransmission();
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current session." );
		}
		tTransmission.setPartiallyDecoded( pPartiallyDecoded );

		if ( ! mBlockSend ) {
			pOut.write( tTransmission );
		}
		// Clearing comes after the write and happens even when writing is blocked.
		tConfig.setTransmission( null );
		return true;
	}

}
