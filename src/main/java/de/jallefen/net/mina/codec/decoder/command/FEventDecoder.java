/*
 * Turns an event header into an event on the current command transmission. The event takes the
 * transmission timestamp, defaults to type EVENT, and gets its message from the stored "text"
 * value. The header, lowercased, is matched against the known header events; the first whose
 * header is a prefix sets the type and the point where the subtype begins.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.FCommandTransmission;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.common.SessionConfig;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FEventDecoder extends FDefaultDecoder {
	private static final String MESSAGE = "text";

	@Override
	protected final boolean afterDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig       = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FCommandTransmission       tTransmission = getTransmission( tConfig );
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current decoder." );
		}
		IEvent          tEvent = tTransmission.createEvent();
		tEvent.setEventTimestamp( tTransmission.getTransmissionTimestamp() );
		tEvent.setType( EEventType.EVENT );
		tEvent.setMessage( tTransmission.getAndRemoveValue( MESSAGE ) );
		String          tHeader = new String( pIn );
		tHeader = tHeader.toLowerCase();
		int     tStart  = 0;
		int     tStop;
		// Only the first matching header wins; if none match, the type stays EVENT and parsing
		// starts at index 0.
		for ( EEventType tEventType : EEventType.getHeaderEvents() ) {
			if ( tHeader.startsWith( tEventType.getHeader() ) ) {
				tEvent.setType( tEventType );
				tStart  = tEventType.getHeader().length();
				break;
			}
		}
		// A '.' right after the matched header is skipped. For a header "hdr" and input "hdr.door
		// rest", tStart goes from 3 to 4 and tStop is 8, giving subtype "door".
		tStart  = tHeader.charAt( tStart ) == '.' ? tStart + 1 : tStart;
		tStop   = tHeader.indexOf( ' ' );
		if ( tStop < 0 ) {
			tStop = tHeader.indexOf( '>' );
			// With neither a space nor '>', the whole trimmed header becomes the subtype, matched
			// prefix included.
			tEvent.setSubType(               tStop < 0 ?
							  tHeader.trim() : tHeader.substring( tStart, tStop ).trim() );
		} else {
			tEvent.setSubType( tHeader.substring( tStart, tStop ).trim() );
		}
		tTransmission.addContent( (short) 16 );
		return true;
	}

}
