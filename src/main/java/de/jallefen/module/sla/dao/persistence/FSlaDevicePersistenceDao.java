/*
 * Binds the base persistence DAO to the FSlaDevice class and builds key entities from an IMEI for
 * lookups.
 */
package de.jallefen.module.sla.dao.persistence;

import de.jallefen.module.sla.dao.ISlaDeviceDao;
import de.jallefen.module.sla.device.FSlaDevice;
import de.jallefen.module.sla.device.ISlaDevice;
import de.jallefen.persistence.dao.FBasePersistenceDao;

public class FSlaDevicePersistenceDao extends
	FBasePersistenceDao<ISlaDevice, Long>
	implements ISlaDeviceDao {

    protected FSlaDevicePersistenceDao() {
	super(FSlaDevice.class);
    }

    /**
     * Returns a new entity with only the IMEI set; pImei must not be null, since setImei takes a
     * primitive long.
     */
    @Override
    protected ISlaDevice getKeyEntity(Long pImei) {
	ISlaDevice tSlaDevice;

	tSlaDevice = new FSlaDevice();
	tSlaDevice.setImei(pImei);

	return tSlaDevice;
    }

}
