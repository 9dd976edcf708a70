/*
 * Holds the shared state of a device as an extensible entity. Fixed fields are mapped to named
 * columns through persistence annotations. Extra values such as ICCID, IMSI, VIN, production id
 * and service mode are kept as string attributes through the inherited getStringAttribute and
 * setStringAttribute. Nearly every method is a plain accessor; setOnline is the one with
 * behaviour, calling the onChangeOnlineState hook only when the flag actually flips. The class is
 * abstract because the event hooks declared in IDevice (server login, incoming transmission,
 * incoming event and online-state change) are left for concrete device classes to implement.
 */
package de.jallefen.module.deviceserver.device;

import de.jallefen.entity.persistence.extensible.FExtensibleEntity;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

public abstract class FAbstractDevice extends FExtensibleEntity implements IDevice
{

    /**
     * Column names used by the persistence annotations below. Being public, other code can refer
     * to the same columns through these constants.
     */
    public static final String DEVICE_FIELD_IMEI            = "imei";
    public static final String DEVICE_FIELD_ESN             = "esn";
    public static final String DEVICE_FIELD_NAME            = "name";
    public static final String DEVICE_FIELD_DESCRIPTION     = "description";
    public static final String DEVICE_FIELD_CREATED         = "created";
    public static final String DEVICE_FIELD_ENABLED         = "enabled";
    public static final String DEVICE_FIELD_ONLINE          = "online";
    public static final String DEVICE_FIELD_EXTVERSION      = "extversion";
    public static final String DEVICE_FIELD_INSECURITYKEY   = "inseckey";
    public static final String DEVICE_FIELD_OUTSECURITYKEY  = "outseckey";
    public static final String DEVICE_FIELD_AGPSENABLED     = "agpsenabled";
    public static final String DEVICE_FIELD_LASTAGPS        = "lastagps";
    public static final String DEVICE_FIELD_AGPSTIMESTAMP   = "agpstimestamp";
    public static final String DEVICE_FIELD_AGPSVALID       = "agpsvalid";

    /**
     * Keys for values kept as string attributes of the extensible entity rather than in fields of
     * their own, so no column annotation refers to them here.
     */
    public static final String DEVICE_ATTRIBUTE_PRODUCTIONID = "productionid";
    public static final String DEVICE_ATTRIBUTE_ICCID        = "iccid";
    public static final String DEVICE_ATTRIBUTE_IMSI         = "imsi";
    public static final String DEVICE_ATTRIBUTE_VIN          = "vin";
    public static final String DEVICE_ATTRIBUTE_SVC_MODE     = "servicemode";

    /**
     * The IMEI is the entity key, with key mode MANUALLY given in its annotation, and setImei is
     * what assigns it.
     */
    @APersistableField(Column = DEVICE_FIELD_IMEI)
    @APersistableKey(KeyMode = EKeyMode.MANUALLY)
    private long mImei;

    @APersistableField(Column = DEVICE_FIELD_ESN)
    private String mEsn;
    
    @APersistableField(Column = DEVICE_FIELD_NAME)
    private String mName;

    @APersistableField(Column = DEVICE_FIELD_DESCRIPTION)
    private String mDescription;

    @APersistableField(Column = DEVICE_FIELD_ENABLED)
    private boolean mEnabled;

    @APersistableField(Column = DEVICE_FIELD_ONLINE)
    private boolean mOnline;

    @APersistableField(Column = DEVICE_FIELD_EXTVERSION)
    private boolean mExtVersion;

    @APersistableField(Column = DEVICE_FIELD_INSECURITYKEY)
    private String mInSecurityKey;

    @APersistableField(Column = DEVICE_FIELD_OUTSECURITYKEY)
    private String mOutSecurityKey;

    /**
     * Unlike most fields here, this annotation names no Column, so its column follows the
     * annotation's default; mLastSync is annotated the same way.
     */
    @APersistableField
    private long mLastDataTransfer;

    @APersistableField(Column = DEVICE_FIELD_CREATED)
    private long mCreated;

    @APersistableField
    private long mLastSync;

    /**
     * Has no persistence annotation and is transient for Java serialization; mLastAccessed is
     * declared the same way.
     */
    private transient long mLastBadSync;

    private transient long mLastAccessed;

    @APersistableField(Column = DEVICE_FIELD_AGPSENABLED)
    private boolean mAgpsEnabled;

    @APersistableField(Column = DEVICE_FIELD_LASTAGPS)
    private long mLastAgps;

    @APersistableField(Column = DEVICE_FIELD_AGPSTIMESTAMP)
    private long mAgpsTimestamp;

    /**
     * Unlike the other AGPS fields it carries no persistence annotation, and unlike mLastBadSync
     * it is not marked transient.
     */
    private long mLastBadAgps;

    @APersistableField(Column = DEVICE_FIELD_AGPSVALID)
    private long mAgpsValid;

    @Override
    public long getImei()
    {
        return mImei;
    }

    @Override
    public void setImei(long pImei)
    {
        mImei = pImei;
    }

    @Override
    public boolean isOnline()
    {
        return mOnline;
    }

    /**
     * change online state of device
     * 
     * @param pOnline
     *            (true: is online, false: is offline)
     */
    @Override
    public synchronized void setOnline(boolean pOnline)
    {
        // The previous state is captured before it is overwritten so the hook fires only on a real
        // transition. Calling setOnline(true) on a device that is already online calls no hook,
        // while going from true to false calls onChangeOnlineState once.
        boolean tOldState = isOnline();
        mOnline = pOnline;
        if (pOnline != tOldState)
        {
            // Runs after mOnline is updated and while the synchronized lock is still held, so the
            // hook sees the new state and concurrent setOnline calls wait until it returns.
            onChangeOnlineState();
        }
    }

    @Override
    public long getLastDataTransfer()
    {
        return mLastDataTransfer;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void setName(String pName)
    {
        mName = pName;
    }

    @Override
    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public void setDescription(String pDescription)
    {
        mDescription = pDescription;
    }

    @Override
    public void setLastDataTransfer(long pLastDataTransfer)
    {
        mLastDataTransfer = pLastDataTransfer;
    }

    @Override
    public void setSvcModeEnabled(boolean svcMode)
    {
        // Stored as the text "true" or "false" rather than in a boolean field, because attributes
        // hold strings.
        this.setStringAttribute(DEVICE_ATTRIBUTE_SVC_MODE, svcMode ? "true" : "false");
    }

    @Override
    public Boolean isSvcModeEnabled()
    {
        final String isEnabled = this.getStringAttribute(DEVICE_ATTRIBUTE_SVC_MODE);
        // A missing attribute gives null, so callers see three states: true, false, or never set.
        // Boolean.valueOf is true only for "true" in any letter case, so any other stored text
        // reads as false.
        return isEnabled == null ? null : Boolean.valueOf(isEnabled);
    }

    @Override
    public String getIccid()
    {
        // ICCID, IMSI and VIN have no fields of their own; each is read from and written to the
        // string attribute under its key constant.
        return getStringAttribute(DEVICE_ATTRIBUTE_ICCID);
    }

    @Override
    public String getImsi()
    {
        return getStringAttribute(DEVICE_ATTRIBUTE_IMSI);
    }

    @Override
    public String getVin()
    {
        return getStringAttribute(DEVICE_ATTRIBUTE_VIN);
    }

    @Override
    public void setVin(final String vin)
    {
        setStringAttribute(DEVICE_ATTRIBUTE_VIN, vin);
    }

    @Override
    public String getEsn()
    {
        return mEsn;
    }

    @Override
    public void setEsn(String pEsn)
    {
        mEsn = pEsn;
    }

    @Override
    public boolean isEnabled()
    {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean pEnabled)
    {
        mEnabled = pEnabled;
    }

    /**
     * Final, like the bad-sync, AGPS-enabled, AGPS-valid, last-AGPS, bad-AGPS and last-accessed
     * accessors, so subclasses cannot override them. The AGPS timestamp and last-sync accessors
     * are not final.
     */
    @Override
    public final boolean isExtVersion()
    {
        return mExtVersion;
    }

    @Override
    public final void setExtVersion(boolean pExtVersion)
    {
        mExtVersion = pExtVersion;
    }

    @Override
    public String getInSecurityKey()
    {
        return mInSecurityKey;
    }

    @Override
    public void setInSecurityKey(String pInSecurityKey)
    {
        mInSecurityKey = pInSecurityKey;
    }

    @Override
    public String getOutSecurityKey()
    {
        return mOutSecurityKey;
    }

    @Override
    public void setOutSecurityKey(String pOutSecurityKey)
    {
        mOutSecurityKey = pOutSecurityKey;
    }

    @Override
    public String getProductionId()
    {
        // Production id is likewise an attribute, not a column field, so it is stored with the
        // entity's other attributes.
        return getStringAttribute(DEVICE_ATTRIBUTE_PRODUCTIONID);
    }

    @Override
    public void setProductionId(String productionId)
    {
        setStringAttribute(DEVICE_ATTRIBUTE_PRODUCTIONID, productionId);
    }

    @Override
    public long getLastSync()
    {
        return mLastSync;
    }

    @Override
    public void setLastSync(long pLastSync)
    {
        mLastSync = pLastSync;
    }

    @Override
    public final long getLastBadSync()
    {
        return mLastBadSync;
    }

    @Override
    public final void setLastBadSync(long pLastBadSync)
    {
        mLastBadSync = pLastBadSync;
    }

    @Override
    public final boolean isAgpsEnabled()
    {
        return mAgpsEnabled;
    }

    @Override
    public final void setAgpsEnabled(boolean pAgpsEnabled)
    {
        mAgpsEnabled = pAgpsEnabled;
    }

    @Override
    public final long getAgpsValid()
    {
        return mAgpsValid;
    }

    @Override
    public final void setAgpsValid(long pAgpsValid)
    {
        mAgpsValid = pAgpsValid;
    }

    @Override
    public long getAgpsTimestamp()
    {
        return mAgpsTimestamp;
    }

    @Override
    public void setAgpsTimestamp(long pAgpsTimestamp)
    {
        mAgpsTimestamp = pAgpsTimestamp;
    }

    @Override
    public final long getLastAgps()
    {
        return mLastAgps;
    }

    @Override
    public final void setLastAgps(long pLastAgps)
    {
        mLastAgps = pLastAgps;
    }

    @Override
    public final long getLastBadAgps()
    {
        return mLastBadAgps;
    }

    @Override
    public final void setLastBadAgps(long pLastBadAgps)
    {
        mLastBadAgps = pLastBadAgps;
    }

    @Override
    public final long getLastAccessed()
    {
        return mLastAccessed;
    }

    @Override
    public final void setLastAccessed(long pLastAccessed)
    {
        mLastAccessed = pLastAccessed;
    }

    @Override
    public long getCreated()
    {
        return mCreated;
    }

    @Override
    public void setCreated(long pCreated)
    {
        mCreated = pCreated;
    }

    @Override
    public void setImsi(final String imsi)
    {
        setStringAttribute(DEVICE_ATTRIBUTE_IMSI, imsi);
    }
    
    @Override
    public void setIccid(final String iccid)
    {
        setStringAttribute(DEVICE_ATTRIBUTE_ICCID, iccid);
    }

}
