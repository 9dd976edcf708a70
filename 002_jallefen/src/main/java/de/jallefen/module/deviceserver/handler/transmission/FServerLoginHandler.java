/*
 * Completes a device's login on a TCP session and closes the connection if the session,
 * transmission, device entry or device is missing, or if the device is disabled. For an accepted
 * device it replaces the IMEI's existing server session or registers a new one with proxy
 * sessions. It then saves the transmission and the device's online state, loads the hardware
 * record and stores it again if the login changed it, and copies the hardware type and firmware
 * version onto the device entry. Only after all of this are proxy forwarding and reads and writes
 * turned on. An extended version request can follow, and device listeners and the job manager are
 * notified last.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.FDeviceServerConfig;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.impl.FMsgVersionCompleteExtCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.FDeviceHardware;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.handler.session.FAbstractDeviceSessionHandler;
import de.jallefen.module.deviceserver.job.FJobManager;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.server.proxy.FAbstractProxyConnector;
import de.jallefen.module.deviceserver.session.FAbstractServerSession;
import de.jallefen.module.deviceserver.session.FServerSessionManager;
import de.jallefen.module.deviceserver.session.FTcpServerSession;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.net.mina.common.SessionConfig;
import de.jallefen.util.FStringUtils;

import java.util.Collection;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;

public class FServerLoginHandler extends
		FAbstractTcpTransmissionHandler<FServerLoginTransmission> {
	
	private FServerSessionManager	mServerSessionManager = null;
	private IDeviceDao 				mDeviceDao;
	private ITransmissionDao		mTransmissionDao;
	private boolean 				mRequestExtendedVersion = false;

	
	@Override
	public void handleMessage(IoSession pSession, FServerLoginTransmission pTransmission)
			throws Exception {
		// A null session cannot be closed, so it is only logged.
		if(pSession == null) {
			mLogger.error("iosession mustn't be NULL!");
			return;
		}
		if( pTransmission==null ) {
			mLogger.error("Serverlogin transmission is null. Close session ...");
			closeSession(pSession);
			return;
		}
		
		
		long tImei = pTransmission.getImei();
		IDeviceEntry tDeviceEntry = getDeviceManager().getDeviceEntry(tImei);
		if(tDeviceEntry==null) {
			mLogger.warn("[{}] No device entry found for given IMEI. Close session ...", tImei);
			closeSession(pSession);
			return;
		}
		
		IDevice tDevice = tDeviceEntry.getDevice();
		if(tDevice==null) {
			mLogger.warn("[{}] No device found for given IMEI. Close session ...",tImei);
			closeSession(pSession);
			return;
		}
		
		
		// Disabled devices are refused after the lookup, so they never get a server session.
		if(!tDevice.isEnabled()) {
			mLogger.warn("[{}] Device access denied. Close session ...",tImei);
			closeSession(pSession);
			return;
		}
		
		// if session already exits, we replace it
		// (device lost connection and made reconnect)
		FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(tImei);
		if(tServerSession != null) {
			// The object fetched above stays in tServerSession; replaceSession registers a new
			// FTcpServerSession but does not return it, and it logs rather than rethrows a failed
			// replacement.
			replaceSession(tImei,pSession);
			mLogger.debug("[{}] Device reconnect established.",tImei);
		} else {
			tServerSession = addSession(tImei,pSession);
			mLogger.debug("[{}] Device access granted.",tImei);
		}
		
		if(tServerSession==null) {
			mLogger.error("Failed to create server session, close connection ...");
			closeSession(pSession);
			return;
		}
		
		// The transmission is saved only once a server session exists for this IMEI.
		mTransmissionDao.save(pTransmission);
		
		// Line breaks are removed from the reported name before it is stored on the device.
		tDevice.setName(FStringUtils.stripLineBreaks(pTransmission.getDeviceName()));
		tDevice.setLastDataTransfer(System.currentTimeMillis());
		tDevice.setOnline(true);
		tDevice.onServerLogin(pTransmission);
		mDeviceDao.save(tDevice);
		
		//save hardware info
		FDeviceHardware tDeviceHardware = new FDeviceHardware();
		tDeviceHardware.setImei(tImei);
		// The hardware record is read from the configured database by IMEI and not through a DAO.
		tDeviceHardware.load(FDeviceServerConfig.getInstance().getDatabase());
		// The record is written back only when updateDeviceHardware reports that the login data
		// changed it.
		if(tDeviceHardware.updateDeviceHardware(pTransmission))
		{
			tDeviceHardware.save(FDeviceServerConfig.getInstance().getDatabase());
		}
		tDeviceEntry.setHardware(tDeviceHardware.getDeviceType().getType());
		// The firmware version is copied to the entry only when both the DEVICE module and its
		// FIRMWARE resource exist; otherwise the entry's software value stays as it was.
		if(tDeviceHardware.getModule(EModuleType.DEVICE)!=null &&
			tDeviceHardware.getModule(EModuleType.DEVICE).getResource(EResourceType.FIRMWARE)!=null) {
			tDeviceEntry.setSoftware(tDeviceHardware.getModule(EModuleType.DEVICE).getResource(EResourceType.FIRMWARE).getVersion());
		}
		
		//we enable all traffic 
		proxyForward(pTransmission);
		proxyData(pSession,pTransmission);
		// Reads and writes on the connection are resumed only after the session, device and
		// hardware records are in place.
		pSession.resumeRead();
		pSession.resumeWrite();
		mLogger.debug("[{}] Trafficmask changed to FULL access",tImei);
		
		// The request is sent only while the device lacks the extended-version flag, which
		// FMsgVersionCompleteExtHandler sets after it saves the reply's hardware data, so later
		// logins skip it.
		if(mRequestExtendedVersion && !tDevice.isExtVersion())
		{
			//request extended information
			FTransmitter tTransmitter = new FTransmitter();
			FPfalCommand tCommand = new FMsgVersionCompleteExtCommand(tServerSession, tTransmitter);		
			// sendAndWait is given a timeout argument of 30000, so the rest of login handling
			// waits until the transmitter returns.
			tTransmitter.sendAndWait(tServerSession, tCommand, 30000);
		}
				
		tDevice.onIncomingEvent(pTransmission);
		FJobManager.getInstance().notifyOnDeviceConnect(tImei);
	}
	
	/**
	 * Sessions that are already closing are skipped. Otherwise the CONFIG attribute is removed,
	 * I/O is suspended, and close(true) makes MINA close the session at once without flushing
	 * pending writes.
	 */
	private void closeSession(IoSession pSession) {
		if( pSession!=null && !pSession.isClosing() ) {
			pSession.removeAttribute("CONFIG");
			pSession.suspendRead();
			pSession.suspendWrite();
			pSession.close(true);
		}
	}
	
	
	/**
	 * Applies the handler's reader idle time to the new connection and moves the CONFIG session id
	 * to the IMEI. Unlike addSession, it creates no proxy sessions and accepts a missing CONFIG.
	 */
	private void replaceSession(Long pImei, IoSession pNewSession) {
		// setup session time out (idle time)
		IoSessionConfig tIoConfig = pNewSession.getConfig();
		if(tIoConfig != null) {
			// The cast requires the session's handler to be an FAbstractDeviceSessionHandler, or
			// it throws ClassCastException.
			int tIdleTime = ((FAbstractDeviceSessionHandler)pNewSession.getHandler()).getVerifiedIdleTime();
			tIoConfig.setIdleTime(IdleStatus.READER_IDLE, tIdleTime);
			mLogger.debug("[{}] Session idle time changed to {} seconds.", pImei, tIdleTime);
		}
		
		SessionConfig tCustomConfig = (SessionConfig)pNewSession.getAttribute("CONFIG");
		if(tCustomConfig != null) {
			tCustomConfig.setSessionId(pImei);
		}
		
		try {
			mServerSessionManager.replaceSession(pImei, new FTcpServerSession(pNewSession));
		}
		catch(FException tException) {
			mLogger.error("["+pImei+"] Error occured while replacing session.", tException);
		}
	}
	
	/**
	 * Unlike replaceSession, this requires the CONFIG attribute and throws FException without it.
	 * The exception propagates out of handleMessage before any device state is saved.
	 */
	private FAbstractServerSession addSession(Long pImei, IoSession pSession) throws FException {
		// setup session time out (idle time)
		IoSessionConfig tIoConfig = pSession.getConfig();
		if(tIoConfig != null) {
			int tIdleTime = ((FAbstractDeviceSessionHandler)pSession.getHandler()).getVerifiedIdleTime();
			tIoConfig.setIdleTime(IdleStatus.READER_IDLE, tIdleTime);
			mLogger.debug("[{}] Session idle time changed to {} seconds.", pImei, tIdleTime);
		}
		
		SessionConfig tCustomConfig = (SessionConfig) pSession.getAttribute("CONFIG");
		if(tCustomConfig == null) {
			throw new FException("session config must not be null");
		}
			
		tCustomConfig.setSessionId(pImei);
		
		// setup proxy sessions
		if(getTcpServer().isProxyAvailable()) {
			Collection<FAbstractProxyConnector> tProxyConnectors = getTcpServer().getProxyConnectors();
			for(FAbstractProxyConnector tProxyConnector : tProxyConnectors) {
				tCustomConfig.addProxySession(tProxyConnector.getName(), tProxyConnector.createSession(pSession));
				mLogger.debug("[{}]: new proxy session created for connector [{}]", pImei, tProxyConnector.getName());
			}
		}
		FAbstractServerSession tServerSession = new FTcpServerSession(pSession);
		mServerSessionManager.addSession(pImei, tServerSession);

		return tServerSession;
	}


	public final void setServerSessionManager(FServerSessionManager pServerSessionManager) {
		mServerSessionManager = pServerSessionManager;
	}


	public final void setDeviceDao(IDeviceDao pDeviceDao) {
		mDeviceDao = pDeviceDao;
	}


	public final void setTransmissionDao(ITransmissionDao pTransmissionDao) {
		mTransmissionDao = pTransmissionDao;
	}


	public final void setRequestExtendedVersion(boolean pRequestExtendedVersion) {
		mRequestExtendedVersion = pRequestExtendedVersion;
	}
	
}
