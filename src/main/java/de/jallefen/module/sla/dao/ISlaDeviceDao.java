/*
 * Data-access contract for SLA device entities keyed by a Long.
 */
package de.jallefen.module.sla.dao;

import de.jallefen.module.sla.device.ISlaDevice;
import de.jallefen.persistence.dao.IDao;

public interface ISlaDeviceDao extends IDao<ISlaDevice, Long> {

}
