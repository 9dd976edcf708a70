/*
 * Fills a device entry's hardware and software strings from the v_deviceentries view, looked up by
 * the IMEI of the entry's device. Errors are logged, not thrown, so when the row is missing or the
 * query fails the caller gets an entry left unchanged.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IDeviceEntryDao;
import de.jallefen.module.deviceserver.device.manager.entry.IDeviceEntry;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FAbstractPersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;

public class FDeviceEntryPersistenceDao extends FAbstractPersistenceDao
        implements IDeviceEntryDao {

    @Override
    public void initializeDeviceEntry(IDeviceEntry pDeviceEntry) {
        // A null entry is logged and ignored.
        if (pDeviceEntry == null) {
            mLogger.error("device entry must be not null");
            return;
        }
        FConnection tConnection = null;
        try {
            tConnection = getConnection();
            FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
            tQuery.newSource("v_deviceentries");
            tQuery.addColumn("hardware").addColumn("software");
            tQuery.getCondition().equals("imei", pDeviceEntry.getDevice()
                    .getImei());
            IResult tResult = tConnection.select(tQuery.toString());
            // Only the first matching row is used; with no row the entry keeps its previous
            // values.
            if (tResult.next()) {
                pDeviceEntry.setHardware(tResult.getString("hardware"));
                pDeviceEntry.setSoftware(tResult.getString("software"));
            }
            tResult.close();
        } catch (FPersistenceException tException) {
            mLogger.error("failed to initialize device entry", tException);
        } finally {
            // Runs on every path; tConnection is still null here if getConnection threw.
            releaseConnection(tConnection);
        }
    }

}
