/*
 * Reads GPS history. After the header, the session switches to history data mode, so later data
 * for this session is handled in that mode. Each decoded body with a position moves that position
 * into a new history part that carries the transmission's IMEI and timestamp.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FGpsHistoryReadDecoder extends FAbstractCommandDecoder<FHistoryTransmission> {

	// || +-------------------------------------------------------------+
	// || | Required State-Methods                                      |
	// || +-------------------------------------------------------------+

	@Override
	protected final boolean beforeDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) {
		// Does no work before the header and returns true; as a final method, subclasses cannot
		// add their own work here.
		return true;
	}

	@Override
	protected final boolean afterDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig = (SessionConfig) pSession.getAttribute( "CONFIG" );
		// The data mode lives on the shared SessionConfig, so it stays in force for this session
		// after this decoder returns.
		tConfig.setDataMode( SessionConfig.READ_DATA_MODES.DATA_HISTORY );
		mLogger.debug( "[{}] switched to binary history mode.", tConfig.getSessionId() );
		return true;
	}

	/**
	 * A text history line (<code>$GPRMC,...</code>) gives one history part: the position the line decoder put on the
	 * transmission moves into a new {@link FHistoryTransmissionPart}.
	 */
	@Override
	protected final boolean afterDecodeBody( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		FHistoryTransmission    tTransmission   = getTransmission( (SessionConfig) pSession.getAttribute( "CONFIG" ) );
		if ( tTransmission.getGps() != null ) {
			FHistoryTransmissionPart tPart = tTransmission.createTransmissionPart();
			tPart.setImei( tTransmission.getImei() );
			tPart.setTransmissionTimestamp( tTransmission.getTransmissionTimestamp() );
			tPart.setHistory( true );
			tPart.setGps( tTransmission.getGps() );
			// Clearing the position ensures each one is moved into exactly one part, and a body
			// without a new position adds no part.
			tTransmission.setGps( null );
		}
		return true;
	}

	// || +-------------------------------------------------------------+
	// || | IProtocolDecoder-Methods                                    |
	// || +-------------------------------------------------------------+

	@Override
	public final boolean decodeEnd( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		// Only delegates; being final, it keeps subclasses from changing end handling.
		return super.decodeEnd( pSession, pIn, pOut );
	}

}
