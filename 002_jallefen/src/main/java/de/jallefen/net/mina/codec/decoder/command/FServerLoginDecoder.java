/*
 * Decodes the login a device sends to the server into an FServerLoginTransmission. The constructor
 * ties each "key=" prefix to a KeyValueDecoder, or, for the two position prefixes, to a
 * GprmcMessageDecoder. After the header, the remote peer address is recorded; after the body, the
 * stored key values are taken off the transmission and converted into typed fields, with numeric
 * ones parsed and logged on failure. decodeEnd suspends reading and writing on the session before
 * the inherited end handling runs.
 */
package de.jallefen.net.mina.codec.decoder.command;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.net.mina.codec.decoder.DecoderStateException;
import de.jallefen.net.mina.codec.decoder.data.GprmcMessageDecoder;
import de.jallefen.net.mina.codec.decoder.data.KeyValueDecoder;
import de.jallefen.net.mina.common.SessionConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FServerLoginDecoder extends FAbstractCommandDecoder<FServerLoginTransmission> {

	private static final String IMEI            = "IMEI";
	private static final String DEVICENAME      = "NAME";
	private static final String LOCAL_IP        = "IP_LOCAL";
	private static final String SOFTWARE        = "VERSION_SW";
	private static final String SOFTWAREID      = "VERSION_SWID";
	private static final String EXT             = "EXT";
	private static final String HARDWARE        = "VERSION_HW";
	private static final String VERSION_CMD     = "VERSION_CMD";
	private static final String PHONE           = "PHONE";

	public FServerLoginDecoder() {
		// Key constants are the map keys that afterDecodeBody reads; the strings given here are
		// the prefixes as they appear on the wire.
		registerCodec( "imei=", new KeyValueDecoder( IMEI ) );
		registerCodec( "devicename=", new KeyValueDecoder( DEVICENAME ) );
		registerCodec( "localip=", new KeyValueDecoder( LOCAL_IP ) );
		registerCodec( "hardware=", new KeyValueDecoder( HARDWARE ) );
		registerCodec( "software=", new KeyValueDecoder( SOFTWARE ) );
		registerCodec( "softwareid=", new KeyValueDecoder( SOFTWAREID ) );
		// Both "softwareid=" and "softwareid: " store under the same key, so either spelling fills
		// the software ID, and if both arrive the key is filled twice.
		registerCodec( "softwareid: ", new KeyValueDecoder( SOFTWAREID ) );
		registerCodec( "ext=", new KeyValueDecoder( EXT ) );
		registerCodec( "phonenumber=", new KeyValueDecoder( PHONE ) );
		registerCodec( "cmdversion=", new KeyValueDecoder( VERSION_CMD ) );
		// Both position prefixes use the same GprmcMessageDecoder setup; their results are not
		// read in afterDecodeBody, so whatever that decoder stores is left as it is.
		registerCodec( "lastposition=", new GprmcMessageDecoder( true ) );
		registerCodec( "lastvalidposition=", new GprmcMessageDecoder( true ) );
	}

	// || +-------------------------------------------------------------+
	// || | Required State-Methods                                      |
	// || +-------------------------------------------------------------+

	@Override
	protected boolean afterDecodeHeader( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FServerLoginTransmission   tTransmission = getTransmission( tConfig );
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current decoder." );
		}
		SocketAddress   tRemoteAddress  = pSession.getRemoteAddress();
		if ( tRemoteAddress instanceof InetSocketAddress ) {
			tTransmission.setRemoteIP( ((InetSocketAddress) tRemoteAddress).getAddress().getHostAddress() );
		} else  tTransmission.setRemoteIP( pSession.getRemoteAddress().toString() );
		return true;
	}

	@Override
	protected final boolean afterDecodeBody( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		SessionConfig   tConfig       = (SessionConfig) pSession.getAttribute( "CONFIG" );
		FServerLoginTransmission   tTransmission = getTransmission( tConfig );
		if ( tTransmission == null ) {
			throw new DecoderStateException( "No transmission object available on current decoder." );
		}
		if ( tTransmission.hasValue( IMEI ) ) {
			// Only the first 15 characters are parsed as the IMEI, so trailing characters after
			// them are ignored; if those 15 are not a number, the warning is logged and setImei is
			// never called.
			String tImei    = tTransmission.getAndRemoveValue( IMEI );
			try {
				tTransmission.setImei( Long.valueOf( tImei.substring( 0, 15 ) ) );
			}
			catch ( NumberFormatException tException ) {
				mLogger.warn( "Couldn't convert IMEI [{}]: {}", tImei,
							  tException.toString() );
			}
		}
		if ( tTransmission.hasValue( DEVICENAME ) ) {
			tTransmission.setDeviceName( tTransmission.getAndRemoveValue( DEVICENAME ) );
		}
		if ( tTransmission.hasValue( LOCAL_IP ) ) {
			tTransmission.setLocalIP( tTransmission.getAndRemoveValue( LOCAL_IP ) );
		}
		if ( tTransmission.hasValue( HARDWARE ) ) {
			tTransmission.setHardware( tTransmission.getAndRemoveValue( HARDWARE ) );
		}
		if ( tTransmission.hasValue( SOFTWARE ) ) {
			tTransmission.setSoftware( tTransmission.getAndRemoveValue( SOFTWARE ) );
		}
		if ( tTransmission.hasValue( SOFTWAREID ) ) {
			tTransmission.setSoftwareId( tTransmission.getAndRemoveValue( SOFTWAREID ) );
		}
		if ( tTransmission.hasValue( EXT ) ) {
			tTransmission.setExt( tTransmission.getAndRemoveValue( EXT ) );
		}
		if ( tTransmission.hasValue( PHONE ) ) {
			tTransmission.setPhoneNumber( tTransmission.getAndRemoveValue( PHONE ) );
		}
		if ( tTransmission.hasValue( VERSION_CMD ) ) {
			String tCmdVersion  = tTransmission.getAndRemoveValue( VERSION_CMD );
			try {
				// Short.valueOf accepts -32768 to 32767, so a value such as "40000" throws
				// NumberFormatException and is only logged, leaving the command version unset.
				tTransmission.setCmdVersion( Short.valueOf( tCmdVersion ) );
			}
			catch ( NumberFormatException tException ) {
				mLogger.warn( "Couldn't convert command version [{}]: {}", tCmdVersion,
							  tException.toString() );
			}
		}
		return true;
	}

	// || +-------------------------------------------------------------+
	// || | IProtocolDecoder-Methods                                    |
	// || +-------------------------------------------------------------+

	@Override
	public final boolean decodeEnd( IoSession pSession, byte[] pIn, ProtocolDecoderOutput pOut ) throws FException {
		// Reading and writing are suspended on the session before the inherited end handling runs,
		// so no further bytes are read or written on it until something resumes them.
		pSession.suspendRead();
		pSession.suspendWrite();
		return super.decodeEnd( pSession, pIn, pOut );
	}
}
