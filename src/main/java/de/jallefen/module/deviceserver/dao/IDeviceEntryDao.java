/*
 * Initializes a device entry; unlike the other DAOs here, it does not extend IDao.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;

public interface IDeviceEntryDao {
	
	void initializeDeviceEntry(IDeviceEntry pEntry);
	
}
