package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.persistence.dao.IDao;

/**
 * Devices keyed by a Long id, also looked up by IMEI or by ESN string.
 */
public interface IDeviceDao extends IDao<IDevice, Long> {

	/**
	 * Takes the IMEI as a long, while findByEsn takes the ESN as a String.
	 */
	boolean exists(long pImei);
	
	IDevice findByEsn(String pEsn);
	
	/**
	 * Reloads (updates) the device object with corresponding data from persistence.
	 * @param pDevice device to reload from database
	 * @return true, if the device did exist and was reloaded
	 */
	boolean reloadDevice(IDevice pDevice);
	
	/**
	 * Deletes any device data for this IMEI, exseptional the core device.
	 * Does not delete the core device.
	 * Does not delete external data
	 * @param pImei IMEI of device to be erased
	 * @return true if the device did exist and data was erased. False, if device did not exist.
	 */
	boolean deleteDeviceData(long pImei);
	
	boolean updateLastDataTransfer(IDevice pDevice);
	
}
