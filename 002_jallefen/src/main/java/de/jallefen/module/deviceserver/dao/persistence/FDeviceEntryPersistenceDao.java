/*
 * Fills a device entry's hardware and software fields from the v_deviceentries view, finding the
 * row by the IMEI of the entry's device. A connection comes from the inherited DAO helpers, and
 * the finally block hands it back on every path. That includes the case where it is still null
 * because getConnection failed.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceEntryDao;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FAbstractPersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;

public class FDeviceEntryPersistenceDao extends FAbstractPersistenceDao implements IDeviceEntryDao {

	@Override
	public void initializeDeviceEntry(final IDeviceEntry pDeviceEntry) {
		// A null entry is only logged, not thrown, so the caller gets no signal beyond the log.
		if (pDeviceEntry == null) {
			mLogger.error("device entry must be not null");
			return;
		}
		
		FConnection tConnection = null;
		try {
			tConnection = this.getConnection();
			final FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
			
			tQuery.newSource("v_deviceentries");
			tQuery.addColumn("hardware").addColumn("software");
			tQuery.getCondition().equals("imei", pDeviceEntry.getDevice().getImei());
			
			final IResult tResult = tConnection.select(tQuery.toString());
			// Only the first matching row is read, and no row leaves the entry's hardware and
			// software unchanged.
			if (tResult.next()) {
				// The hardware column must hold an EDeviceType constant name. A null column, or a
				// name valueOf rejects (it is case-sensitive), falls back to UNKNOWN, whose type
				// is still written to the entry.
				EDeviceType tDeviceType = EDeviceType.UNKNOWN;
				final String tHardware = tResult.getString("hardware");
				if (tHardware != null) {
					try {
						tDeviceType = EDeviceType.valueOf(tHardware);
					} catch (final Exception tException) {
						mLogger.error("Undefined device type [" + tHardware + "]", tException); 
					}
				}
				pDeviceEntry.setHardware(tDeviceType.getType());
				pDeviceEntry.setSoftware(tResult.getString("software"));
			}
			tResult.close();
			
		} catch (final FPersistenceException tException) {
			mLogger.error("failed to initialize device entry", tException);
			return;
		} finally {
			this.releaseConnection(tConnection);
		}
	}

}
