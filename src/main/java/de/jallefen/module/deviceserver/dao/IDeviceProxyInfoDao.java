/*
 * Data access for device proxy info records keyed by Long, with no extra methods.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.device.info.proxy.IDeviceProxyInfo;
import de.jallefen.persistence.dao.IDao;

public interface IDeviceProxyInfoDao extends IDao<IDeviceProxyInfo, Long> {

	
	
}
