/*
 * Handles a device's server-login transmission on a TCP session. It looks up the device entry by
 * IMEI, optionally auto-registers an unknown device, and closes the session when the device is
 * missing or disabled. Otherwise it installs an encrypter if requested, then registers a new
 * server session or replaces an existing one. It saves the transmission, device and changed
 * hardware data, publishes a received-transmission event, forwards to proxies and resumes session
 * traffic. It may then queue a time-correction command and an extended-version request before
 * notifying the job manager of the connect.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.command.FPfalCommand;
import de.jallefen.module.deviceserver.command.impl.FMsgVersionCompleteExtCommand;
import de.jallefen.module.deviceserver.command.impl.SetCurrentTimeCommand;
import de.jallefen.module.deviceserver.command.transmitter.FTransmitter;
import de.jallefen.module.deviceserver.converter.TransmissionConverter;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.IDeviceHardwareDao;
import de.jallefen.module.deviceserver.dao.ITransmissionDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.creator.DeviceCreator;
import de.jallefen.module.deviceserver.device.info.FDeviceHardware;
import de.jallefen.module.deviceserver.device.info.IDeviceHardware;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.domain.transmission.Transmission;
import de.jallefen.module.deviceserver.events.TransmissionReceivedEvent;
import de.jallefen.module.deviceserver.handler.session.FAbstractDeviceSessionHandler;
import de.jallefen.module.deviceserver.job.FJobManager;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.server.encryption.EncryptionMode;
import de.jallefen.module.deviceserver.server.encryption.encrypter.Encrypter;
import de.jallefen.module.deviceserver.server.encryption.provider.EncryptionProvider;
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
import org.springframework.context.ApplicationEventPublisher;

/**
 * The boolean flags and the DAO and session-manager fields are filled through the setters, bound
 * from properties under this prefix or wired externally; the fields marked with Autowired are
 * injected directly.
 */
@ConfigurationProperties(prefix = "deviceserver.handler.serverlogin")
public class FServerLoginHandler extends FAbstractTcpTransmissionHandler<FServerLoginTransmission>
{
  /**
   * Holds server sessions keyed by IMEI; whether a lookup here returns a session decides between
   * the login and reconnect paths.
   */
  private FServerSessionManager mServerSessionManager = null;
  private IDeviceDao mDeviceDao = null;
  private IDeviceHardwareDao mDeviceHardwareDao = null;
  private ITransmissionDao mTransmissionDao = null;
  
  @Autowired
  private EncryptionProvider encryptionProvider;
  @Autowired
  private TransmissionConverter transmissionConverter;
  @Autowired
  private ApplicationEventPublisher eventPublisher;

  /**
   * When true, a device whose isExtVersion is still false gets a version request queued after each
   * login.
   */
  private boolean mRequestExtendedVersion = false;
  
  /**
   * Enables comparing the login's GPS timestamp against the server clock.
   */
  private boolean validateTime;

  /**
   * When false, an unknown IMEI closes the session; when true, a device is created, saved and the
   * entry lookup retried.
   */
  private boolean enableAutoRegistration;
  @Autowired
  private DeviceCreator deviceCreator;

  /**
   * Every rejection check runs before anything is saved. Reading and writing are resumed only
   * after the session is registered, the encrypter set and the data saved.
   */
  @Override
  public void handleMessage(IoSession pSession, FServerLoginTransmission pTransmission) throws Exception
  {
	// A null session has nothing to close, so it is only logged.
	if (pSession == null) {
		mLogger.error("iosession mustn't be NULL!");
		return;
	}
	  
    if (pTransmission == null)
    {
      mLogger.error("Serverlogin transmission is null. Close session ...");
      closeSession(pSession);
      return;
    }
    long tImei = pTransmission.getImei();
    
    // get device entry
    IDeviceEntry tDeviceEntry = getDeviceManager().getDeviceEntry(tImei);
    if (tDeviceEntry == null)
    {
          mLogger.warn("[{}] No device entry found for given IMEI. Close session ...", tImei);
          if (!enableAutoRegistration) {
              closeSession(pSession);
              return;
          } else {
              mLogger.info("[{}] Trying to auto register device", tImei);
              IDevice device = deviceCreator.createDevice(tImei);
              mDeviceDao.save(device);

              // retry get device entry
              tDeviceEntry = getDeviceManager().getDeviceEntry(tImei);

              // Saving the created device is expected to make an entry available; if the second
              // lookup still returns null, the login is refused.
              if (tDeviceEntry == null) {
                  mLogger.warn("[{}] Failed to create device. Close session ...", tImei);
                  closeSession(pSession);
                  return;
              }
          }
    }
    IDevice tDevice = tDeviceEntry.getDevice();
    if (tDevice == null)
    {
      mLogger.warn("[{}] No device found for given IMEI. Close session ...", tImei);
      closeSession(pSession);
      return;
    }
    if (!tDevice.isEnabled())
    {
      mLogger.warn("[{}] Device access denied. Close session ...", tImei);
      closeSession(pSession);
      return;
    }

    // create encrypter
    EncryptionMode encryptionMode = pTransmission.getEncryptionMode();

    // For any mode other than NONE, the encrypter is stored on the session's CONFIG attribute, so
    // that attribute must already be set on the session.
    if (encryptionMode != EncryptionMode.NONE) {
        Encrypter encrypter = encryptionProvider.getEncrypter(tDevice, encryptionMode);

        SessionConfig config = (SessionConfig)pSession.getAttribute("CONFIG");
        config.setEncrypter(encrypter);
    }
    
    // event handling
    FEvent tLoginEvent = pTransmission.createEvent();
    tLoginEvent.setType(EEventType.INFO);
    tLoginEvent.setEventTimestamp(pTransmission.getTransmissionTimestamp());
    pTransmission.addContent((short) 16);

    FAbstractServerSession tServerSession = mServerSessionManager.getServerSession(tImei);
    
    // On reconnect, tServerSession keeps the object returned by the lookup; the replacement
    // FTcpServerSession is created inside replaceSession.
    if (tServerSession != null)
    {
      replaceSession(tImei, pSession);
      tLoginEvent.setSubType("device.reconnect");
      
      mLogger.debug("[{}] Device reconnect established.", tImei);
    }
    else
    {
      tServerSession = addSession(tImei, pSession);
      tLoginEvent.setSubType("device.login");
      
      mLogger.debug("[{}] Device access granted.", tImei);
    }
    
    if (tServerSession == null)
    {
      mLogger.error("Failed to create server session, close connection ...");
      closeSession(pSession);
      return;
    }

    // The transmission is saved only after a server session exists for the IMEI.
    mTransmissionDao.save(pTransmission);

    // Line breaks are stripped from the reported name; the last transfer time is the server's
    // current epoch milliseconds.
    tDevice.setName(FStringUtils.stripLineBreaks(pTransmission.getDeviceName()));
    tDevice.setLastDataTransfer(System.currentTimeMillis());
    tDevice.setOnline(true);
    tDevice.onServerLogin(pTransmission);
    mDeviceDao.save(tDevice);

    // A missing hardware record is created for the IMEI, but it is saved only when
    // updateDeviceHardware reports a change.
    IDeviceHardware tDeviceHardware = mDeviceHardwareDao.findByKey(tImei);
    if (tDeviceHardware == null)
    {
      tDeviceHardware = new FDeviceHardware();
      tDeviceHardware.setImei(tImei);
    }
    if (tDeviceHardware.updateDeviceHardware(pTransmission))
    {
      mDeviceHardwareDao.save(tDeviceHardware);
    }
    // The entry's firmware version is taken only when both the DEVICE module and its FIRMWARE
    // resource exist; otherwise the previous software value stays.
    tDeviceEntry.setHardware(tDeviceHardware.getDeviceType());
    if ((tDeviceHardware.getModule(EModuleType.DEVICE) != null)&&(tDeviceHardware.getModule(EModuleType.DEVICE).getResource(EResourceType.FIRMWARE) != null))
    {
      tDeviceEntry.setSoftware(tDeviceHardware.getModule(EModuleType.DEVICE).getResource(EResourceType.FIRMWARE).getVersion());
    }

    // fire received transmission event
    Transmission transmission = transmissionConverter.convert(pTransmission);
    eventPublisher.publishEvent(new TransmissionReceivedEvent(this, transmission));

    // For a new login, the proxy sessions are created in addSession before this call.
    proxyForward(pTransmission);
    proxyData(pSession,  pTransmission);

    pSession.resumeRead();
    pSession.resumeWrite();
      
    mLogger.debug("[{}] Trafficmask changed to FULL access", tImei);

      // validate GPS timestamp
      IGps gps = pTransmission.getGps();
      if (validateTime) {
          mLogger.debug("[{}] Validating GPS timestamp ...", tImei);
          if (gps!= null) {
              // The threshold is 5 minutes in milliseconds. For example, a GPS time 6 minutes
              // behind the server gives 360000 > 300000, so a SetCurrentTimeCommand is queued. A
              // GPS time ahead of the server clock gives a negative difference and never triggers
              // the correction.
              long tTimeThreshold = 300000;
              Instant gpsTime = Instant.ofEpochMilli(gps.getGpsTimestamp());
              long diffMilliSecond = Duration.between(gpsTime, Instant.now()).toMillis();
              if (diffMilliSecond > tTimeThreshold) {
                  mLogger.debug("[{}] sent time correction PFAL as detected device time difference is {} ms and greater than threshold ({})", tImei, diffMilliSecond, tTimeThreshold);
                  FTransmitter tTransmitter = new FTransmitter();
                  FPfalCommand tCommand = new SetCurrentTimeCommand(tServerSession, tTransmitter);
                  tTransmitter.sendOverQueue(tServerSession, tCommand, 10, 30000);
              }
          }
      }
    // Once the device reports isExtVersion as true, later logins skip this request.
    if (mRequestExtendedVersion && !tDevice.isExtVersion())
    {
      // request extended information (answered as <msg.version.complete.ext>, see FMsgVersionCompleteExtHandler)
      FTransmitter tTransmitter = new FTransmitter();
      tTransmitter.sendOverQueue(tServerSession, new FMsgVersionCompleteExtCommand(tServerSession, tTransmitter), 10, 30000);
    }
    tDevice.onIncomingEvent(pTransmission);
      

    FJobManager.getInstance().notifyOnDeviceConnect(tImei);  


     
  }
  
  /**
   * Does nothing for a null session or one already closing. CONFIG is removed and traffic
   * suspended before the immediate close.
   */
  private void closeSession(IoSession pSession)
  {
    if ((pSession != null) && (!pSession.isClosing()))
    {
      pSession.removeAttribute("CONFIG");
      pSession.suspendRead();
      pSession.suspendWrite();
      pSession.close(true);
    }
  }
  
  /**
   * The idle time comes from the session's handler, which must be an FAbstractDeviceSessionHandler
   * for the cast to succeed. A missing CONFIG is tolerated here. An FException from the manager is
   * only logged, so the login continues.
   */
  private void replaceSession(Long pImei, IoSession pNewSession)
  {
  	IoSessionConfig tIoConfig = pNewSession.getConfig();
  	if (tIoConfig != null)
  	{
  	  int tIdleTime = ((FAbstractDeviceSessionHandler)pNewSession.getHandler()).getVerifiedIdleTime();
  	  tIoConfig.setIdleTime(IdleStatus.READER_IDLE, tIdleTime);
  	  mLogger.debug("[{}] Session idle time changed to {} seconds.", pImei, tIdleTime);
  	}
    
    SessionConfig tCustomConfig = (SessionConfig)pNewSession.getAttribute("CONFIG");
	if (tCustomConfig != null) tCustomConfig.setSessionId(pImei);

    try
	{
	  mServerSessionManager.replaceSession(pImei, new FTcpServerSession(pNewSession));
	}
	catch (FException tException)
	{
	  mLogger.error("[" + pImei + "] Error occured while replacing session.", tException);
	}

  }
  
  /**
   * Unlike replaceSession, a missing CONFIG throws FException, which propagates out of
   * handleMessage. One proxy session is created per connector and stored under the connector's
   * name. The new FTcpServerSession is returned after it is added to the manager.
   */
  private FAbstractServerSession addSession(Long pImei, IoSession pSession) throws FException
  {
  	IoSessionConfig tIoConfig = pSession.getConfig();
  	if (tIoConfig != null)
  	{
  	  int tIdleTime = ((FAbstractDeviceSessionHandler)pSession.getHandler()).getVerifiedIdleTime();
  	  tIoConfig.setIdleTime(IdleStatus.READER_IDLE, tIdleTime);
  	  mLogger.debug("[{}] Session idle time changed to {} seconds.", pImei, tIdleTime);
  	}
    
    SessionConfig tCustomConfig = (SessionConfig)pSession.getAttribute("CONFIG");
    if (tCustomConfig == null) throw new FException("session config must not be null");
    tCustomConfig.setSessionId(pImei);

	// create handler proxy sessions
    if (getTcpServer().isProxyAvailable())
  	{
  	  Collection<FAbstractProxyConnector> tProxyConnectors = getTcpServer().getProxyConnectors();
  	  for (FAbstractProxyConnector tProxyConnector : tProxyConnectors)
  	  {
  	    tCustomConfig.addProxySession(tProxyConnector.getName(), tProxyConnector.createSession(pSession));
  	    
  	    mLogger.debug("[{}]: new proxy session created for connector [{}]", pImei, tProxyConnector.getName());
  	  }  	    
  	}

  	FAbstractServerSession tServerSession = new FTcpServerSession(pSession);
  	mServerSessionManager.addSession(pImei, tServerSession);

    return tServerSession;
  }
  
  /**
   * Until this setter is called, the field stays null and handleMessage would fail on its first
   * use.
   */
  public final void setServerSessionManager(FServerSessionManager pServerSessionManager)
  {
    mServerSessionManager = pServerSessionManager;
  }
  
  public final void setDeviceDao(IDeviceDao pDeviceDao)
  {
    mDeviceDao = pDeviceDao;
  }
  
  public void setDeviceHardwareDao(IDeviceHardwareDao pDeviceHardwareDao)
  {
    mDeviceHardwareDao = pDeviceHardwareDao;
  }
  
  public final void setTransmissionDao(ITransmissionDao pTransmissionDao)
  {
    mTransmissionDao = pTransmissionDao;
  }
  
  public final void setRequestExtendedVersion(boolean pRequestExtendedVersion)
  {
    mRequestExtendedVersion = pRequestExtendedVersion;
  }

  public void setValidateTime(boolean validateTime) {
    this.validateTime = validateTime;
  }

  public void setEnableAutoRegistration(boolean enableAutoRegistration) {
    this.enableAutoRegistration = enableAutoRegistration;
  }

  public void setDeviceCreator(DeviceCreator deviceCreator) {
    this.deviceCreator = deviceCreator;
  }
}
