/*
 * Turns a geofence alarm into an ALARM event on the current command transmission. The stored
 * "fence" and "state" values are removed, the state picks the subtype and a verb, and both are
 * joined into a readable message.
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

public class FGeofenceAlarmDecoder extends FDefaultDecoder {

	private static final String FENCE = "fence";
	private static final String STATE = "state";

	@Override
	protected boolean afterDecodeHeader( IoSession pSession, byte[] pIn,
										 ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig       = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FCommandTransmission       tTransmission = getTransmission( tConfig );
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current decoder." );
		}
		IEvent          tEvent      = tTransmission.createEvent();
		tEvent.setEventTimestamp( tTransmission.getTransmissionTimestamp() );
		tEvent.setType( EEventType.ALARM );
		String          tFence      = tTransmission.getAndRemoveValue( FENCE );
		String          tSubType    = "geofence";
		String          tStateMsg   = "";
		// State 0 gives "geofence.out" and "left", 1 gives "geofence.in" and "entered"; any other
		// number keeps "geofence" with an empty verb, and text that is not a number is only
		// logged.
		if ( tTransmission.hasValue( STATE ) ) {
			try {
				int tState  = Integer.valueOf( tTransmission.getAndRemoveValue( STATE ) );
				switch ( tState ) {
				case 0:
					tSubType    = "geofence.out";
					tStateMsg   = "left";
					break;
				case 1:
					tSubType    = "geofence.in";
					tStateMsg   = "entered";
					break;
				}
			}
			catch ( NumberFormatException tException ) {
				mLogger.warn( "[{}] Couldn't convert geofence alarm state: {}",
							  tConfig.getSessionId(), tException.toString() );
			}
		}
		tEvent.setSubType( tSubType );
		StringBuilder   tMessage    = new StringBuilder();
		// With fence "home" and state 1 the message is "Geofence home entered"; with an unknown
		// state it is "Geofence home " with a trailing space.
		tMessage.append( "Geofence " ).append( tFence ).append( " " ).append( tStateMsg );
		tEvent.setMessage( tMessage.toString() );
		tTransmission.addContent( (short) 16 );
		return true;
	}
}
