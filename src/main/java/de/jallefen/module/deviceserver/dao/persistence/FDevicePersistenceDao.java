/*
 * Device DAO on the generic persistence base, with device objects supplied by a Spring
 * ObjectFactory. Lookups load into a new device and return null when nothing loads, and the write
 * methods return true or false. Each method takes its own connection and releases it in finally,
 * and persistence errors are logged rather than thrown.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceDao;
import de.jallefen.module.deviceserver.device.IDevice;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FDevicePersistenceDao extends FBasePersistenceDao<IDevice, Long> 
		implements IDeviceDao {

	private ObjectFactory<IDevice>	mDeviceFactory;
	
	protected FDevicePersistenceDao(ObjectFactory<IDevice> pDeviceFactory) {
		// One object is fetched from the factory only so that its runtime class can be passed to
		// the base constructor.
		super(pDeviceFactory.getObject().getClass());
		mDeviceFactory = pDeviceFactory;
	}
	
	@Override
	protected IDevice getKeyEntity(Long pKey) {
		// A fresh device holding only the IMEI, used as the key form of the entity.
		IDevice tDevice = mDeviceFactory.getObject();
		tDevice.setImei(pKey);
		return tDevice;
	}

	@Override
	public boolean exists(long pImei) {
		// True when findByKey loads a device for the IMEI.
		return this.findByKey(pImei) != null;
	}
	
	@Override
	protected ICondition getSortCondition(FConnection pConnection) 
			throws FPersistenceException {
		// Listings default to ascending order by name.
		return pConnection.createCondition().order_asc("name");
	}

	@Override
	public IDevice findByEsn(String pEsn) {
		IDevice tDevice = null;
		FConnection tConnection = null;
		try {
			tConnection = this.getConnection();
			tDevice = mDeviceFactory.getObject();
			ICondition tCondition = tConnection.createCondition();
			tCondition.equals("esn", pEsn);
			// When load finds no row, the partly built device is dropped and null is returned.
			if (!tDevice.load(tConnection, tCondition)) {
				tDevice = null;
			}
		} catch (FPersistenceException tException) {
			mLogger.error("failed to find device by esn", tException);
			tDevice = null;
		} finally {
			this.releaseConnection(tConnection);
		}
		return tDevice;
	}

	@Override
	public boolean reloadDevice(IDevice pDevice) {
		FConnection tConnection = null;
		boolean tSuccess = false;
		try {
			tConnection = this.getConnection();
			// Reloads into the same object, so a false result may leave it as load left it.
			tSuccess = pDevice.load(tConnection);
		} catch (FPersistenceException tException) {
			mLogger.error("failed to reload device", tException);
		} finally {
			this.releaseConnection(tConnection);
		}
		return tSuccess;
	}

	@Override
	public boolean deleteDeviceData(long pImei) {
		boolean tSuccess = false;
		FConnection tConnection = null;
		try {
			tConnection = this.getConnection();
			// Removes every row of this IMEI from the transmissions table; the devices row itself
			// stays.
			FQuery tQuery = tConnection.createQuery(EQueryType.DELETE);
			tQuery.newSource("transmissions");
			tQuery.getCondition().equals("imei", pImei);
			tConnection.execute(tQuery.toString());
			// True once execute returns, however many rows were removed, zero included.
			tSuccess = true;
		} catch (FPersistenceException tException) {
			mLogger.error("failed to delete device data", tException);
		} finally {
			this.releaseConnection(tConnection);
		}
		return tSuccess;
	}

	@Override
	public boolean updateLastDataTransfer(IDevice pDevice) {
		boolean tSuccess = false;
		FConnection tConnection = null;
		try {
			tConnection = this.getConnection();
			FQuery tQuery = tConnection.createQuery(EQueryType.UPDATE);
			tQuery.newSource("devices");
			// Writes the online flag and lastdatatransfer taken from the object.
			tQuery.addValue("online", pDevice.isOnline());
			tQuery.addValue("lastdatatransfer", pDevice.getLastDataTransfer());
			tQuery.getCondition().equals("imei", pDevice.getImei());
			// Success means exactly one row changed, so an unknown IMEI (0 rows) or a duplicated
			// one (2 rows) gives false.
			tSuccess = tConnection.execute(tQuery.toString()).getAffectedRows() == 1;
		} catch (FPersistenceException tException) {
			mLogger.error("failed to update lastdatatransfer for device", tException);
		} finally {
			this.releaseConnection(tConnection);
		}
		return tSuccess;
	}

}
