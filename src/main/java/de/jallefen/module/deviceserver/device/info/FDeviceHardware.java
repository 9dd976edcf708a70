package de.jallefen.module.deviceserver.device.info;

import com.google.common.base.Strings;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;
import de.jallefen.mapping.persistence.annotations.APersistableRelation;
import de.jallefen.mapping.persistence.relation.ERelationType;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceState;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceVariant;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;
import de.jallefen.util.FBase64Coder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FDeviceHardware.DEVICEHARDWARE_TABLE)
public class FDeviceHardware extends FPersistableEntity implements IDeviceHardware
{
    public static final String DEVICEHARDWARE_TABLE        = "devicehardware";

    public static final String DEVICEHARDWARE_FIELD_IMEI        = "imei";
    public static final String DEVICEHARDWARE_FIELD_DEVICETYPE  = "devicetype";

    private static final String REVISION     = "rev:";
    private final transient FLogger mLogger = FLoggerFactory.getLogger(getClass());


    @AMappableField
    @APersistableKey(KeyMode = EKeyMode.MANUALLY)
    @APersistableField(Column   = DEVICEHARDWARE_FIELD_IMEI)
    private long mImei = 0;

    @AMappableField
    @APersistableField(Column   = DEVICEHARDWARE_FIELD_DEVICETYPE)
    private String mDeviceType = null;

    @AMappableField(Type    = ArrayList.class, Getter    = "getModules", Setter  = "setModules")
    @APersistableRelation(Optional = true, RelationType = ERelationType.ONE_TO_MANY)
    private HashMap<EModuleType, FDeviceModule> mModules = new HashMap<EModuleType, FDeviceModule>();

    @Override
    public boolean updateDeviceHardware(FServerLoginTransmission pTransmission)
    {
        if (pTransmission == null) return false;

        setImei(pTransmission.getImei());

        /* retrieve hardware */
        String tHardware = pTransmission.getHardware();

        /* retrieve device module */
        FDeviceModule tDeviceModule = getModule(EModuleType.DEVICE);
        if (tDeviceModule == null)
        {
            if (tHardware != null && tHardware.length() > 0)
            {
                /* derive the device type before the module is created */
                updateDeviceHardware(createModule(EModuleType.DEVICE), tHardware);
            }
            tDeviceModule = createModule(EModuleType.DEVICE);
        }

        if (tHardware != null && tHardware.length() > 0)
        {
            updateDeviceHardware(tDeviceModule, tHardware);
        }

        /* retrieve software version */
        String tSoftware = pTransmission.getSoftware();
        if (tSoftware != null && tSoftware.length() > 0)
        {
            Properties tSoftwareProperties = new FDeviceSoftwareDecoder().decodeSoftware(tSoftware);
            FDeviceResource tDeviceFirmware = tDeviceModule.getResource(EResourceType.FIRMWARE);
            if (tDeviceFirmware == null)
            {
                tDeviceFirmware = tDeviceModule.createResource(EResourceType.FIRMWARE);
            }
            tDeviceFirmware.setSoftware(tSoftwareProperties);
        }
        return true;
    }

    @Override
    public void updateDeviceHardware(FDeviceModule tDeviceModule, String pHardware)
    {
        String tDeviceType = pHardware.toLowerCase();
        String tRevision = null;

        boolean tContainsRevision = tDeviceType.contains(REVISION);
        if (tContainsRevision)
        {
            tRevision = pHardware.substring(tDeviceType.indexOf(REVISION) + REVISION.length());
            tDeviceType = tDeviceType.substring(0, tDeviceType.indexOf(REVISION) - 1);
        }

        setDeviceType(tDeviceType.toUpperCase());
        tDeviceModule.setRevision( tRevision);
    }

    @Override
    public FDeviceModule createModule(EModuleType pModuleType)
    {
        FDeviceModule tDeviceModule = new FDeviceModule(EDeviceType.getDeviceType(mDeviceType), pModuleType);
        tDeviceModule.setImei(mImei);
        mModules.put(pModuleType, tDeviceModule);
        return tDeviceModule;
    }

    @Override
    public void addModule(FDeviceModule pModule)
    {
        mModules.put(pModule.getModuleType(), pModule);
    }

    @Override
    public FDeviceModule getModule(EModuleType pModuleType)
    {
        return mModules.get(pModuleType);
    }

    @Override
    public final ArrayList<FDeviceModule> getModules()
    {
        if (mModules.isEmpty())
        {
            return new ArrayList<FDeviceModule>();
        }
        return new ArrayList<FDeviceModule>(mModules.values());
    }

    @Override
    public final void setModules(ArrayList<FDeviceModule> pModules)
    {
        mModules.clear();
        for (FDeviceModule tDeviceModule: pModules)
        {
            mModules.put(tDeviceModule.getModuleType(), tDeviceModule);
        }
    }

    @Override
    public final FDeviceResource getResource(EModuleType pModuleType, EResourceType pEResourceType)
    {
        FDeviceModule tDeviceModule = getModule(pModuleType);
        if (tDeviceModule == null) return null;
        return tDeviceModule.getResource(pEResourceType);
    }

    @Override
    public final FResourceVersion getVersion(EModuleType pModuleType, EResourceType pEResourceType)
    {
        FDeviceResource tDeviceResource = getResource(pModuleType, pEResourceType);
        if (tDeviceResource == null) return null;
        return tDeviceResource.getResourceVersion();
    }

    @Override
    public long getImei()
    {
        return mImei;
    }

    @Override
    public void setImei(long pImei)
    {
        this.mImei = pImei;
    }

    @Override
    public String getDeviceType()
    {
        return mDeviceType;
    }

    @Override
    public EDeviceType getHardwareType()
    {
        return EDeviceType.getDeviceType(this.getDeviceType());
    }

    @Override
    public void setDeviceType(String pDeviceType)
    {
        this.mDeviceType = pDeviceType;
    }

    @Override
    public String toString()
    {
        StringBuilder tStringBuilder = new StringBuilder(64);
        tStringBuilder.append("Device: ");
        tStringBuilder.append(this.getDeviceType());
        tStringBuilder.append(" IMEI: ");
        tStringBuilder.append(this.getImei());
        tStringBuilder.append("\n");

        for (FDeviceModule tModule: this.getModules())
        {
            tStringBuilder.append(tModule);
        }

        return tStringBuilder.toString();
    }

    /**
     * decodes a device software string into version properties
     *
     * @param pSoftware
     *            software string, plain or base64 encoded
     * @return decoded version properties
     */
    private final Properties decodeSoftware(String pSoftware)
    {
        Properties tVersionProperties = new Properties();

        if (pSoftware == null || pSoftware.length() == 0) return tVersionProperties;

        String tSoftware = pSoftware;
        String tBackup = null;

        if (FBase64Coder.isBase64(tSoftware))
        {
            tSoftware = FBase64Coder.decodeString(tSoftware);
        }
        else
        {
            int tStart = tSoftware.indexOf("(");
            int tEnd = tSoftware.indexOf(")");

            if (tStart > 0 && tEnd > 0 && tEnd > tStart)
            {
                tBackup = tSoftware.substring(0, tStart).trim();
                tSoftware = tSoftware.substring(tStart + 1, tEnd).trim();

                if (FBase64Coder.isBase64(tSoftware))
                {
                    tSoftware = FBase64Coder.decodeString(tSoftware);
                }
            }
        }

        if (!decodeVersion(tSoftware, tVersionProperties))
        {
            if (!Strings.isNullOrEmpty(tBackup))
            {
                tVersionProperties.clear();
                decodeVersion(tBackup, tVersionProperties);
            }
        }

        return tVersionProperties;
    }

    private final boolean decodeVersion(String pSoftware, Properties pVersionProperties)
    {
        boolean tSuccess = true;

        String tSoftware = pSoftware.replace('\u0000', '_');

        String[] tParts = tSoftware.split("_");
        String tPart;

        if (tParts.length >= 2)
        {
            String[] tVersion = tParts[1].split("\\.");

            if (tVersion.length >= 1)
            {
                tPart = tVersion[0];
                try
                {
                    pVersionProperties.setProperty("major", String.valueOf(Integer.parseInt(tPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid major number [{}]. Skipped.", tPart);
                    tSuccess = false;
                }
            }

            if (tVersion.length >= 2)
            {
                tPart = tVersion[1];
                try
                {
                    pVersionProperties.setProperty("minor", String.valueOf(Integer.parseInt(tPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid minor number [{}]. Skipped.", tPart);
                    tSuccess = false;
                }
            }

            if (tVersion.length >= 3)
            {
                tPart = tVersion[2];
                try
                {
                    pVersionProperties.setProperty("micro", String.valueOf(Integer.parseInt(tPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid micro number [{}]. Skipped.", tPart);
                    tSuccess = false;
                }
            }

            if (tVersion.length >= 4)
            {
                tPart = tVersion[3];
                try
                {
                    pVersionProperties.setProperty("build", String.valueOf(Long.parseLong(tPart)));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.error("Invalid build number [{}]. Skipped.", tPart);
                    tSuccess = false;
                }
            }
        }

        if (tParts.length >= 3)
        {
            tPart = tParts[2];
            EResourceState tState = EResourceState.getSoftwareState(tPart);

            if (tState != EResourceState.UNKNOWN)
            {
                pVersionProperties.setProperty("state", tState.name());

                if (tParts[2].length() > tState.name().length())
                {
                    String tNoPart = tParts[2].substring(tState.name().length());
                    try
                    {
                        pVersionProperties.setProperty("stateno", String.valueOf(Integer.parseInt(tNoPart)));
                    }
                    catch (NumberFormatException tException)
                    {
                        mLogger.error("Invalid resource state number [{}]. Skipped.", tNoPart);
                        tSuccess = false;
                    }
                }
            }
            else
            {
                mLogger.error("Invalid resource state [{}]. Skipped.", tPart);
                tSuccess = false;
            }
        }

        if (tParts.length >= 4)
        {
            tPart = tParts[3];
            EResourceVariant tVariant = EResourceVariant.getResourceVariant(tPart);

            if (tVariant != EResourceVariant.UNKNOWN)
            {
                pVersionProperties.setProperty("variant", tVariant.name());
            }
            else
            {
                try
                {
                    long tBuild = Long.parseLong(tPart);
                    pVersionProperties.setProperty("build", String.valueOf(tBuild));
                }
                catch (NumberFormatException tException)
                {
                    mLogger.debug("undefined part (4) found: {}", tPart);
                }
            }
        }

        if (tParts.length >= 5)
        {
            tPart = tParts[4];
            try
            {
                long tBuild = Long.parseLong(tPart);
                pVersionProperties.setProperty("build", String.valueOf(tBuild));
            }
            catch (NumberFormatException tException)
            {
                mLogger.debug("undefined part (5) found: {}", tPart);
            }
        }

        return tSuccess;
    }
}
