/*
 * Device hardware DAO on the generic persistence base, with FDeviceHardware as its entity class.
 * Each key becomes a new FDeviceHardware that carries only that IMEI.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceHardwareDao;
import de.jallefen.module.deviceserver.device.info.FDeviceHardware;
import de.jallefen.module.deviceserver.device.info.IDeviceHardware;
import de.jallefen.persistence.dao.FBasePersistenceDao;

public class FDeviceHardwarePersistenceDao extends FBasePersistenceDao<IDeviceHardware, Long> implements IDeviceHardwareDao {

    protected FDeviceHardwarePersistenceDao() {
        super(FDeviceHardware.class);
    }

    @Override
    protected IDeviceHardware getKeyEntity(Long pKey) {
        IDeviceHardware tDeviceHardware = new FDeviceHardware();
        tDeviceHardware.setImei(pKey);
        return tDeviceHardware;
    }

}
