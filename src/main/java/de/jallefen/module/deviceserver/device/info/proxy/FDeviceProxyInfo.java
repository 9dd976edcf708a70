/*
 * Holds one device's proxy settings as a row keyed by the device IMEI: whether the proxy is on,
 * its type and its URL. The key is set manually, so callers must supply the IMEI before storing.
 * update merges another info into this one, only when both carry the same IMEI, and never changes
 * the IMEI itself. The proxy type can be set as the enum or by its constant name.
 */
package de.jallefen.module.deviceserver.device.info.proxy;

import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.EKeyMode;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;
import de.jallefen.mapping.persistence.annotations.APersistableKey;

@AMappable(FieldMode=EFieldMode.ANNOTATED)
@APersistable (Table=FDeviceProxyInfo.DEVICEPROXYINFO_TABLE)
public class FDeviceProxyInfo extends FPersistableEntity implements IDeviceProxyInfo
{

    /* ========================================================================================================================== */

    public static final String DEVICEPROXYINFO_TABLE = "deviceproxyinfos";
    // Column names shared by the annotations and any code that queries this table.
    public static final String DEVICEPROXYINFO_FIELD_IMEI = "imei";
    public static final String DEVICEPROXYINFO_FIELD_PROXYENABLED = "proxyenabled";
    public static final String DEVICEPROXYINFO_FIELD_PROXYTYPE = "proxytype";
    public static final String DEVICEPROXYINFO_FIELD_URL = "proxyurl";

    /* ========================================================================================================================== */

    @AMappableField
    @APersistableField(Column=DEVICEPROXYINFO_FIELD_IMEI)
    @APersistableKey(KeyMode=EKeyMode.MANUALLY)
    private long mImei;

    // Defaults to false until set, so a new info describes a disabled proxy.
    @AMappableField
    @APersistableField(Column=DEVICEPROXYINFO_FIELD_PROXYENABLED)
    private boolean mProxyEnabled;

    // Null until set; setProxyTypeValue can also set it back to null.
    @AMappableField
    @APersistableField(Column=DEVICEPROXYINFO_FIELD_PROXYTYPE)
    private EDeviceProxyType mProxyType;

    @AMappableField
    @APersistableField(Column=DEVICEPROXYINFO_FIELD_URL)
    private String mProxyUrl;

    /* ========================================================================================================================== */

    @Override
    public void update(IDeviceProxyInfo pDeviceProxyInfo)
    {
        // Only proxy infos of the same device are taken over
        if((pDeviceProxyInfo == null) || (pDeviceProxyInfo.getImei() != getImei()))
            return;
        // The IMEI is not copied, since the check above guarantees both already match.
        setProxyEnabled(pDeviceProxyInfo.isProxyEnabled()); 
        setProxyType(pDeviceProxyInfo.getProxyType());
        setProxyUrl(pDeviceProxyInfo.getProxyUrl());
    }

    /* ========================================================================================================================== */

    @Override
    public final long getImei()
    { return(mImei); }

    // Because the IMEI is the manually set key, changing it after storing points this object at a
    // different row.
    @Override
    public final void setImei(long pImei)
    { mImei = pImei; }

    @Override
    public final boolean isProxyEnabled()
    { return(mProxyEnabled); }

    @Override
    public final void setProxyEnabled(boolean pProxyEnabled)
    { mProxyEnabled = pProxyEnabled; }

    @Override
    public final EDeviceProxyType getProxyType()
    { return(mProxyType); }

    @Override
    public final void setProxyType(EDeviceProxyType pProxyType)
    { mProxyType = pProxyType; }

    @Override
    public void setProxyTypeValue(String pProxyTypeValue)
    {
        // A null name clears the type rather than failing.
        if(pProxyTypeValue == null) {
            mProxyType = null;
            return;
        }

        // valueOf matches the constant name exactly, case included, and throws
        // IllegalArgumentException for any other text.
        mProxyType = EDeviceProxyType.valueOf(pProxyTypeValue);
    }

    @Override
    public final String getProxyUrl()
    { return(mProxyUrl); }

    @Override
    public final void setProxyUrl(String pProxyUrl)
    { mProxyUrl = pProxyUrl; }

    /* ========================================================================================================================== */

}
