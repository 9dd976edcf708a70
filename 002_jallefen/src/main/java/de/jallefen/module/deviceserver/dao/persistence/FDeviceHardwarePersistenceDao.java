/*
 * Persistence DAO for FDeviceHardware keyed by a Long IMEI. The inherited base DAO does the
 * storage work and only asks this class for a key-only entity.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceHardwareDao;
import de.jallefen.module.deviceserver.device.info.FDeviceHardware;
import de.jallefen.persistence.dao.FBasePersistenceDao;

public class FDeviceHardwarePersistenceDao extends FBasePersistenceDao<FDeviceHardware, Long> implements IDeviceHardwareDao {
	
	protected FDeviceHardwarePersistenceDao() {
		super(FDeviceHardware.class);
	}

	/**
	 * Returns a new FDeviceHardware whose only set field is the IMEI taken from the key.
	 */
	@Override
	protected FDeviceHardware getKeyEntity(final Long pKey) {
		final FDeviceHardware tDeviceHardware = new FDeviceHardware();
		tDeviceHardware.setImei(pKey);
		return tDeviceHardware;
	}

}
