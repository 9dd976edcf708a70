/*
 * Handles a device's extended version reply. The device is looked up by IMEI, any non-empty
 * production id, IMSI, ICCID and VIN are copied onto it, and it is saved. The stored hardware
 * record is then updated with the BIOS version and, when reported, a UBLOX GPS option. Only if
 * that hardware save succeeds is the device flagged as having extended version data, AGPS-enabled
 * where configured, and saved a second time. Both DAO setters must be called before messages
 * arrive, because both DAOs start as null.
 */
package de.jallefen.module.deviceserver.handler.transmission;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.dao.IDeviceHardwareDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.module.deviceserver.device.info.FDeviceModule;
import de.jallefen.module.deviceserver.device.info.FDeviceResource;
import de.jallefen.module.deviceserver.device.info.IDeviceHardware;
import de.jallefen.module.deviceserver.device.types.EModuleOption;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.transmission.extended.FMsgVersionCompleteExtTransmission;

import java.util.Properties;

import org.apache.mina.core.session.IoSession;

public class FMsgVersionCompleteExtHandler extends FAbstractTcpTransmissionHandler<FMsgVersionCompleteExtTransmission>
{
  /**
   * Off by default. When true, AGPS is switched on for devices whose message reports the UBLOX
   * option.
   */
  private boolean mAutoAgpsEnabling = false;
  private IDeviceDao mDeviceDao = null;
  private IDeviceHardwareDao mDeviceHardwareDao = null;
  
  @Override
  public void handleMessage(IoSession pSession, FMsgVersionCompleteExtTransmission pTransmission) throws FException
  {
    // A null transmission is dropped without logging.
    if (pTransmission == null)
    {
      return;
    }
    long tImei = pTransmission.getImei();
    IDevice tDevice = getDeviceManager().getDevice(tImei);
    if (tDevice == null)
    {
      mLogger.warn("[{}] No device found for given IMEI.", tImei);
      return;
    }
    // Records whether any identity field changed, so the device is saved at most once here and
    // only when something was copied.
    boolean doSave = false;
    
    // An empty string counts as absent and leaves the stored value untouched; the three checks
    // below follow the same rule.
    if (pTransmission.getProductionId() != null && pTransmission.getProductionId().length() > 0)
    {
      tDevice.setProductionId(pTransmission.getProductionId());
      doSave = true;
    }
    if (pTransmission.getImsi() != null && pTransmission.getImsi().length() > 0)
    {
      tDevice.setImsi(pTransmission.getImsi());
      doSave = true;
    }
    if (pTransmission.getIccid() != null && pTransmission.getIccid().length() > 0)
    {
      tDevice.setIccid(pTransmission.getIccid());
      doSave = true;
    }
    if (pTransmission.getVin() != null && pTransmission.getVin().length() > 0)
    {
      tDevice.setVin(pTransmission.getVin());
      doSave = true;
    }
    if (doSave)
    {
      mDeviceDao.save(tDevice);
    }
    
    // Set only by the UBLOX branch and read only after the hardware save has succeeded.
    boolean tAgpsAvailable = false;
    
    IDeviceHardware tDeviceHardware = mDeviceHardwareDao.findByKey(tImei);
    // Identity fields saved above stay saved, but the extended version flag is not set. The login
    // handler therefore keeps requesting this message on later logins.
    if (tDeviceHardware == null)
    {
      mLogger.warn("[{}] No device hardware found for given IMEI.", tImei);
      return;
    }
    
    if (pTransmission.getBios() != null && pTransmission.getBios().length() > 0)
    {
      // If the hardware has no DEVICE module, the BIOS version is dropped. A missing BIOS
      // resource, by contrast, is created.
      FDeviceModule tDeviceModule = tDeviceHardware.getModule(EModuleType.DEVICE);
      if (tDeviceModule != null)
      {
        FDeviceResource tBios = tDeviceModule.getResource(EResourceType.BIOS);
        if (tBios == null)
        {
          tBios = tDeviceModule.createResource(EResourceType.BIOS);
        }
        // The BIOS string is stored as parsed properties, not as text; for example "1.2.3" becomes
        // major=1, minor=2, micro=3.
        tBios.setSoftware(decodeBiosVersion(pTransmission.getBios()));
      }
    }
    // An existing GPS module is reused and otherwise created, so a reported UBLOX option always
    // ends up on a GPS module.
    if (pTransmission.getHardwareOptions().contains(EModuleOption.UBLOX))
    {
      FDeviceModule tGpsModule = tDeviceHardware.getModule(EModuleType.GPS);
      if (tGpsModule == null)
      {
        tGpsModule = tDeviceHardware.createModule(EModuleType.GPS);
      }
      tGpsModule.setOption(EModuleOption.UBLOX);
      tAgpsAvailable = true;
    }
    
    // The device is flagged and saved again only when the hardware DAO reports a successful save.
    if (mDeviceHardwareDao.save(tDeviceHardware))
    {
      tDevice.setExtVersion(true);
            
      // Both the configuration switch and a UBLOX report in this same message are required. AGPS
      // is never switched off here.
      if (mAutoAgpsEnabling && tAgpsAvailable)
      {
        tDevice.setAgpsEnabled(true);  
      }
      mDeviceDao.save(tDevice);
    }
  }

  public final void setAutoAgpsEnabling(boolean pAutoAgpsEnabling)
  {
    mAutoAgpsEnabling = pAutoAgpsEnabling;
  }
  
  public final void setDeviceDao(IDeviceDao pDeviceDao)
  {
    mDeviceDao = pDeviceDao;
  }
  
  public final void setDeviceHardwareDao(IDeviceHardwareDao pDeviceHardwareDao)
  {
    mDeviceHardwareDao = pDeviceHardwareDao;
  }
  
  /**
   * Splits a dotted BIOS version into major, minor and micro properties.
   * 
   * @param pBios
   */
  private final Properties decodeBiosVersion(String pBios)
  {
    // Each of the three parts is parsed on its own, so one bad part does not stop the others from
    // being stored.
    Properties tVersionProperties = new Properties();
    
    String[] tVersion = pBios.split("\\.");
    if (tVersion.length >= 1)
    {
      String tVersionPart = tVersion[0];
      try
      {
        // Parsing and re-stringifying normalises the number, so "07" is stored as "7". A
        // non-numeric part such as "2a" is logged and left out.
        tVersionProperties.setProperty("major", String.valueOf(Integer.parseInt(tVersionPart)));
      }
      catch (NumberFormatException tException)
      {
        mLogger.error("Invalid major number [{}]. Skipped.", tVersionPart);
      }
    }
    if (tVersion.length >= 2)
    {
      String tVersionPart = tVersion[1];
      try
      {
        tVersionProperties.setProperty("minor", String.valueOf(Integer.parseInt(tVersionPart)));
      }
      catch (NumberFormatException tException)
      {
        mLogger.error("Invalid minor number [{}]. Skipped.", tVersionPart);
      }
    }
    if (tVersion.length >= 3)
    {
      String tVersionPart = tVersion[2];
      try
      {
        tVersionProperties.setProperty("micro", String.valueOf(Integer.parseInt(tVersionPart)));
      }
      catch (NumberFormatException tException)
      {
        mLogger.error("Invalid micro number [{}]. Skipped.", tVersionPart);
      }
    }
    
    return tVersionProperties;
  }
}
