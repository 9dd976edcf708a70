/*
 * Fills a message box response from the values stored once the header is decoded. The "id" value
 * is parsed as an integer, and a failure is logged with the session ID. The user and answer are
 * set even when their values are absent.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FMessageBoxResponseTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FMessageBoxResponseDecoder extends FAbstractCommandDecoder<FMessageBoxResponseTransmission> {
	public static final String  ID      = "id";
	public static final String  USER    = "user";
	public static final String  TEXT    = "text";

	@Override
	protected boolean afterDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig       = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FMessageBoxResponseTransmission tTransmission = getTransmission( tConfig );
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current decoder." );
		}
		if ( tTransmission.hasValue( ID ) ) {
			try {
				// Integer.valueOf takes the range of an int, so an id such as "abc" or one too
				// large is logged and setResponseId is not called.
				tTransmission.setResponseId( Integer.valueOf( tTransmission.getAndRemoveValue( ID ) ) );
			}
			catch ( NumberFormatException tException ) {
				mLogger.warn( "[{}] Couldn't convert id of mbox response: {}",
							  tConfig.getSessionId(), tException.toString() );
			}
		}
		tTransmission.setUser( tTransmission.getAndRemoveValue( USER ) );
		tTransmission.setAnswer( tTransmission.getAndRemoveValue( TEXT ) );
		return true;
	}

}
