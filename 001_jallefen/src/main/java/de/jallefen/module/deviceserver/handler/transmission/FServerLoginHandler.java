/*
 * Handles a device's server-login transmission on a MINA TCP session and opens the device's full
 * session once it checks out. The device entry is looked up by IMEI, and an unknown IMEI can
 * optionally be auto-registered. Missing or disabled devices get their connection closed through
 * closeSession. An accepted device has its server session added or replaced for that IMEI, then
 * its login transmission, device state and hardware data are saved. After proxy forwarding, reads
 * and writes are resumed, a time-set command may be pushed, and the device and job manager are
 * told of the connect. The DAOs, session manager and flags are shared by every call and are
 * injected through the setters and Spring.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.impl.SetCurrentTimeCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.IDeviceHardwareDao;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.creator.DeviceCreator;
import de.jallefen.module.deviceserver.device.info.FDeviceHardware;
import de.jallefen.module.deviceserver.device.info.IDeviceHardware;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.handler.session.FAbstractDeviceSessionHandler;
import de.jallefen.module.deviceserver.job.FJobManager;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.FTcpServerSession;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.event.FEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.util.FStringUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring binds properties under this prefix through the public setters, so validateTime and
 * enableAutoRegistration can be switched by configuration.
 */
@ConfigurationProperties ( prefix = "deviceserver.handler.serverLogin" )
public class FServerLoginHandler extends FAbstractTcpTransmissionHandler<FServerLoginTransmission> {

	private FServerSessionManager mServerSessionManager = null;
	private IDeviceDao mDeviceDao;
	private IDeviceHardwareDao mDeviceHardwareDao;
	private ITransmissionDao mTransmissionDao;
	private boolean mRequestExtendedVersion = false;

	// Check time against GPS
	private boolean validateTime;

	// When false, an unknown IMEI closes the connection; when true, a device is built, saved and
	// then looked up again.
	private boolean enableAutoRegistration;

	@Autowired
	private DeviceCreator deviceCreator;

	@Override
	public void handleMessage ( IoSession pSession, FServerLoginTransmission pTransmission ) throws Exception {

		if ( pSession == null ) {
			mLogger.error( "iosession mustn't be NULL!" );
			return;
		}

		if ( pTransmission == null ) {
			mLogger.error( "Serverlogin transmission is null. Close session ..." );
			this.closeSession( pSession );
			return;
		}

		// get device entry by IMEI
		long tImei = pTransmission.getImei();
		// A null entry means the device manager knows no device for this IMEI.
		IDeviceEntry tDeviceEntry = this.getDeviceManager().getDeviceEntry( tImei );
		if ( tDeviceEntry == null ) {
			mLogger.warn( "[{}] No device entry found for given IMEI. Close session ...", tImei );
			if ( !enableAutoRegistration ) {
				this.closeSession( pSession );
				return;
			}

			mLogger.info( "[{}] Trying to auto register device", tImei );

			IDevice device = deviceCreator.createDevice( tImei );

			mDeviceDao.save( device );

			// The entry is fetched again after saving, so auto-registration succeeds only if the
			// device manager then returns an entry for the new device; otherwise the connection is
			// closed.
			tDeviceEntry = this.getDeviceManager().getDeviceEntry( tImei );
			if ( tDeviceEntry == null ) {
				mLogger.warn( "[{}] Failed to create device. Close session ...", tImei );
				this.closeSession( pSession );
				return;
			}
		}

		// check if device exist
		IDevice tDevice = tDeviceEntry.getDevice();
		if ( tDevice == null ) {
			mLogger.warn( "[{}] No device found for given IMEI. Close session ...", tImei );
			this.closeSession( pSession );
			return;
		}

		if ( !tDevice.isEnabled() ) {
			mLogger.warn( "[{}] Device access denied. Close session ...", tImei );
			this.closeSession( pSession );
			return;
		}

		// create event
		FEvent tLoginEvent = pTransmission.createEvent();
		tLoginEvent.setType( EEventType.INFO );
		tLoginEvent.setEventTimestamp( pTransmission.getTransmissionTimestamp() );
		pTransmission.addContent( (short) 16 );

		// check if device session already exist
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession( tImei );
		// An existing session marks a reconnect. replaceSession logs its own FException instead of
		// throwing it, so the reconnect path carries on even if the swap failed.
		if ( tServerSession != null ) {
			// another session for this device already exist, replace session with
			// new one
			this.replaceSession( tImei, pSession );
			tLoginEvent.setSubType( "device.reconnect" );
			mLogger.debug( "[{}] Device reconnect established.", tImei );
		} else {
			// no session for this device exists, add new session
			tServerSession = this.addSession( tImei, pSession );
			tLoginEvent.setSubType( "device.login" );
			mLogger.debug( "[{}] Device access granted.", tImei );
		}

		// addSession either returns a new session or throws FException, and that exception leaves
		// handleMessage without closing the connection.
		if ( tServerSession == null ) {
			mLogger.error( "Failed to create server session, close connection ..." );
			this.closeSession( pSession );
			return;
		}

		// store login message into database
		mTransmissionDao.save( pTransmission );

		// set name
		tDevice.setName( FStringUtils.stripLineBreaks( pTransmission.getDeviceName() ) );

		// set last device transfer to current time
		tDevice.setLastDataTransfer( System.currentTimeMillis() );
		// Online state and the onServerLogin changes are set before the save below, so all of them
		// are stored together.
		tDevice.setOnline( true );
		tDevice.onServerLogin( pTransmission );
		mDeviceDao.save( tDevice );

		// A device with no stored hardware gets a fresh record keyed by its IMEI.
		IDeviceHardware tDeviceHardware = mDeviceHardwareDao.findByKey( tImei );
		if ( tDeviceHardware == null ) {
			tDeviceHardware = new FDeviceHardware();
			tDeviceHardware.setImei( tImei );
		}

		// update device hardware configuration
		if ( tDeviceHardware.updateDeviceHardware( pTransmission ) ) {
			// The record is saved only when updateDeviceHardware returns true, so a new record is
			// not stored unless the update reports a change.
			mDeviceHardwareDao.save( tDeviceHardware );
		}

		// update hardware and software version of the device entry
		tDeviceEntry.setHardware( tDeviceHardware.getDeviceType() );
		// The firmware version is copied only when both the DEVICE module and its FIRMWARE
		// resource exist; otherwise the entry keeps its previous software value.
		if ( tDeviceHardware.getModule( EModuleType.DEVICE ) != null
				&& tDeviceHardware.getModule( EModuleType.DEVICE )
						.getResource( EResourceType.FIRMWARE ) != null ) {
			tDeviceEntry.setSoftware( tDeviceHardware.getModule( EModuleType.DEVICE )
					.getResource( EResourceType.FIRMWARE )
					.getVersion() );
		}

		// proxy data
		this.proxyForward( pTransmission );
		proxyData( pSession, pTransmission );

		// change traffic style to full traffic allowed
		pSession.resumeRead();
		// Traffic resumes only after the session is registered and the login is stored; every
		// rejection path returns before this point.
		pSession.resumeWrite();
		mLogger.debug( "[{}] Trafficmask changed to FULL access", tImei );

		// set the device time if it differs from the gps time by more than ten minutes
		IGps gps = pTransmission.getGps();
		if ( validateTime ) {
			mLogger.debug( "[{}] Validating GPS timestamp ...", tImei );
			if ( gps != null ) {
				// The GPS timestamp is read as epoch milliseconds.
				Instant gpsTime = Instant.ofEpochMilli( gps.getGpsTimestamp() );
				long diffMinutes = Duration.between( gpsTime, Instant.now() ).toMinutes();
				// toMinutes truncates, and only a GPS time behind the server clock counts. With
				// GPS at 12:00:00, a server time of 12:10:59 gives 10 and sends nothing, while
				// 12:11:00 gives 11 and sends the command. A GPS time ahead of the server gives a
				// negative value and never triggers it.
				if ( diffMinutes > 10 ) {
					mLogger.debug( "[{}] Setting time, difference is {} minutes", tImei, diffMinutes );
					FTransmitter tTransmitter = new FTransmitter();
					FPfalCommand tCommand = new SetCurrentTimeCommand( tServerSession, tTransmitter );
					// sendAndWait blocks this login handler until the command finishes or the
					// 30000 timeout passes, so the event handling and job notification below wait
					// for it.
					tTransmitter.sendAndWait( tServerSession, tCommand, 30000 );
				}
			}
		}

		// handle incoming event
		tDevice.onIncomingEvent( pTransmission );

		// notify jobs of login event
		FJobManager.getInstance().notifyOnDeviceConnect( tImei );
	}

	// Null or already-closing sessions are skipped, so repeated calls do nothing. The CONFIG
	// attribute is removed and traffic suspended before close(true), which in MINA closes at once
	// without flushing pending writes.
	private void closeSession ( IoSession pSession ) {
		if ( pSession != null && !pSession.isClosing() ) {
			pSession.removeAttribute( "CONFIG" );
			pSession.suspendRead();
			pSession.suspendWrite();
			pSession.close( true );
		}
	}

	// The reader idle time is taken from the session's handler, so that handler must be an
	// FAbstractDeviceSessionHandler or the cast throws ClassCastException. Unlike addSession, a
	// missing CONFIG attribute is tolerated here and no proxy sessions are created. The new
	// IoSession is wrapped in an FTcpServerSession and swapped in under the same IMEI.
	private void replaceSession ( Long pImei, IoSession pNewSession ) {

		// set the new session's idle time
		IoSessionConfig tIoConfig = pNewSession.getConfig();
		if ( tIoConfig != null ) {
			int tIdleTime = ( (FAbstractDeviceSessionHandler) pNewSession.getHandler() ).getVerifiedIdleTime();
			tIoConfig.setIdleTime( IdleStatus.READER_IDLE, tIdleTime );
			mLogger.debug( "[{}] Session idle time changed to {} seconds.", pImei, tIdleTime );
		}

		// set session ID in session config
		SessionConfig tCustomConfig = (SessionConfig) pNewSession.getAttribute( "CONFIG" );
		if ( tCustomConfig != null ) {
			tCustomConfig.setSessionId( pImei );
		}

		// replace session
		try {
			mServerSessionManager.replaceSession( pImei, new FTcpServerSession( pNewSession ) );
		} catch ( FException tException ) {
			mLogger.error( "[" + pImei + "] Error occured while replacing session.", tException );
		}
	}

	// The new session gets the verified reader idle time and its CONFIG stamped with the IMEI,
	// which is required here: without CONFIG an FException is thrown before anything is
	// registered. When the TCP server has proxies, one proxy session per connector is created and
	// stored in CONFIG under the connector's name. The wrapped session is then added to the
	// manager under the IMEI and returned.
	private FAbstractServerSession addSession ( Long pImei, IoSession pSession ) throws FException {

		// set the session's idle time
		IoSessionConfig tIoConfig = pSession.getConfig();
		if ( tIoConfig != null ) {
			int tIdleTime = ( (FAbstractDeviceSessionHandler) pSession.getHandler() ).getVerifiedIdleTime();
			tIoConfig.setIdleTime( IdleStatus.READER_IDLE, tIdleTime );
			mLogger.debug( "[{}] Session idle time changed to {} seconds.", pImei, tIdleTime );
		}

		// set session ID in session config
		SessionConfig tCustomConfig = (SessionConfig) pSession.getAttribute( "CONFIG" );
		if ( tCustomConfig == null ) {
			throw new FException( "session config must not be null" );
		}
		tCustomConfig.setSessionId( pImei );

		// create proxy sessions
		if ( getTcpServer().isProxyAvailable() ) {
			Collection<FAbstractProxyConnector> tProxyConnectors = getTcpServer()
					.getProxyConnectors();
			for ( FAbstractProxyConnector tProxyConnector : tProxyConnectors ) {
				tCustomConfig.addProxySession( tProxyConnector.getName(),
						tProxyConnector.createSession( pSession ) );
				mLogger.debug( "[{}]: new proxy session created for connector [{}]", pImei,
						tProxyConnector.getName() );
			}
		}

		// add session
		FAbstractServerSession tServerSession = new FTcpServerSession( pSession );
		mServerSessionManager.addSession( pImei, tServerSession );
		return tServerSession;
	}

	// The session manager starts as null and must be set before the first login, since
	// handleMessage calls it for every accepted device.
	public final void setServerSessionManager ( FServerSessionManager pServerSessionManager ) {
		mServerSessionManager = pServerSessionManager;
	}

	public final void setDeviceDao ( IDeviceDao pDeviceDao ) {
		mDeviceDao = pDeviceDao;
	}

	public void setDeviceHardwareDao ( IDeviceHardwareDao pDeviceHardwareDao ) {
		mDeviceHardwareDao = pDeviceHardwareDao;
	}

	public final void setTransmissionDao ( ITransmissionDao pTransmissionDao ) {
		mTransmissionDao = pTransmissionDao;
	}

	public final void setRequestExtendedVersion ( boolean pRequestExtendedVersion ) {
		mRequestExtendedVersion = pRequestExtendedVersion;
	}

	public void setValidateTime ( boolean validateTime ) {
		this.validateTime = validateTime;
	}

	public void setEnableAutoRegistration ( boolean enableAutoRegistration ) {
		this.enableAutoRegistration = enableAutoRegistration;
	}

	public void setDeviceCreator ( DeviceCreator deviceCreator ) {
		this.deviceCreator = deviceCreator;
	}
}
