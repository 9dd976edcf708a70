/*
 * DAO for device hardware records keyed by a Long IMEI.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.device.info.IDeviceHardware;
import de.jallefen.persistence.dao.IDao;

public interface IDeviceHardwareDao extends IDao<IDeviceHardware, Long> {
}
