/*
 * Persistence DAO for device proxy info keyed by IMEI. The base DAO is bound to FDeviceProxyInfo
 * and relies on getKeyEntity for lookup objects.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceProxyInfoDao;
import de.jallefen.module.deviceserver.device.info.proxy.FDeviceProxyInfo;
import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.persistence.dao.FBasePersistenceDao;

public class FDeviceProxyInfoPersistenceDao extends FBasePersistenceDao<IDeviceProxyInfo, Long> implements
        IDeviceProxyInfoDao {

    protected FDeviceProxyInfoPersistenceDao() {
        super(FDeviceProxyInfo.class);
    }

    /**
     * Creates a fresh FDeviceProxyInfo holding only the IMEI and returns it as the interface type.
     */
    @Override
    protected IDeviceProxyInfo getKeyEntity(final Long pImei) {
        final IDeviceProxyInfo tDeviceProxyInfo = new FDeviceProxyInfo();
        tDeviceProxyInfo.setImei(pImei);
        return tDeviceProxyInfo;
    }

}
