/*
 * Contract a device entity offers to the device server. It extends IExtensibleEntity and Device
 * with setters, extra identity, key, sync and AGPS accessors, and callbacks for server login,
 * incoming transmissions and events, and online-state changes. Getters such as getImei and
 * getName, which FAbstractDevice overrides, come from the extended interfaces.
 */
package de.jallefen.module.deviceserver.device;

import de.jallefen.entity.persistence.IExtensibleEntity;
import de.jallefen.module.deviceserver.domain.Device;
import de.jallefen.module.deviceserver.transmission.FTransmission;
import de.jallefen.module.deviceserver.transmission.extended.FServerLoginTransmission;

public interface IDevice extends IExtensibleEntity, Device
{

    void setImei(long pImei);

    void setName(String pName);

    void setDescription(String pDescription);

    void setLastDataTransfer(long pLastDataTransfer);

    /**
     * FAbstractDevice implements none of these four callbacks, so concrete device classes must.
     * Its setOnline calls onChangeOnlineState only when the online flag changes.
     */
    void onServerLogin(FServerLoginTransmission pTransmission);

    void onChangeOnlineState();

    void onIncomingTransmission(FTransmission pTransmission);

    void onIncomingEvent(FTransmission pTransmission);

    String getEsn();

    void setEsn(String pEsn);

    void setEnabled(boolean pEnabled);

    boolean isExtVersion();

    void setExtVersion(boolean pExtVersion);

    String getInSecurityKey();

    void setInSecurityKey(String pInSecurityKey);

    String getOutSecurityKey();

    void setOutSecurityKey(String pOutSecurityKey);

    String getProductionId();

    void setProductionId(String pProductionId);

    long getLastSync();

    void setLastSync(long pLastSync);

    long getLastBadSync();

    void setLastBadSync(long pLastBadSync);

    boolean isAgpsEnabled();

    void setAgpsEnabled(boolean pAgpsEnabled);

    long getAgpsValid();

    void setAgpsValid(long pAgpsValid);

    long getAgpsTimestamp();

    void setAgpsTimestamp(long pAgpsTimestamp);

    long getLastAgps();

    void setLastAgps(long pLastAgps);

    long getLastBadAgps();

    void setLastBadAgps(long pLastBadAgps);

    long getLastAccessed();

    void setLastAccessed(long pLastAccessed);

    long getCreated();

    void setCreated(long pCreated);

}
