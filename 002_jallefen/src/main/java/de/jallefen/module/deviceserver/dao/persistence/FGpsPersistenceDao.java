/*
 * Reads GPS positions for trips and devices, filling IGps instances from a Spring ObjectFactory
 * keyed by transmission id plus IMEI. Trip lookups take the earliest or latest fix-flagged
 * position inside the trip's start and end times. For a device's last valid position it first
 * tries the lastgps table, but only if init found that table. A miss or error there falls back to
 * a fix-filtered search of the GPS entity's own storage. Each failure is logged and surfaces as
 * null.
 */
package de.jallefen.module.deviceserver.dao.persistence;

import de.jallefen.module.deviceserver.dao.IGpsDao;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;
import de.jallefen.module.deviceserver.transmission.data.trip.ITrip;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceException;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.dao.FBasePersistenceDao;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;

import org.springframework.beans.factory.ObjectFactory;

public class FGpsPersistenceDao extends FBasePersistenceDao<IGps, FTransmissionKey> implements IGpsDao {
	private ObjectFactory<IGps> mGpsFactory;
	/**
	 * Set only by init and false until init runs, in which case findLastValid always skips the
	 * lastgps table.
	 */
	private boolean mLastGpsExists;

	protected FGpsPersistenceDao(final ObjectFactory<IGps> pGpsFactory) {
		super(pGpsFactory.getObject().getClass());
		mGpsFactory = pGpsFactory;
	}

	/**
	 * Checks for the lastgps table once; later creation or removal of the table is not noticed
	 * until init runs again.
	 */
	protected void init() {
		mLastGpsExists = this.existsTable("lastgps");
	}

	/**
	 * The key entity carries both parts of the composite key, the transmission id and the IMEI.
	 */
	@Override
	protected IGps getKeyEntity(final FTransmissionKey pKey) {
		final IGps tGps = mGpsFactory.getObject();
		tGps.setTransmissionId(pKey.getTransmissionId());
		tGps.setImei(pKey.getImei());
		return tGps;
	}

	@Override
	public IGps findFirstTripPosition(final ITrip pTrip) {
		IGps tGps = mGpsFactory.getObject();
		FConnection tConnection = null;
		try {
			tConnection = getConnection();
			// Same IMEI, gpstime between trip start and end, fix true, ascending time, one row.
			// Example: fixes at 100, 150 and 180 in a 90 to 200 window give the one at 100.
			final ICondition tCondition = tConnection.createCondition().equals("imei", pTrip.getImei())
			        .between("gpstime", pTrip.getStartTime(), pTrip.getEndTime()).equals("fix", true)
			        .order_asc("gpstime").limit(1);

			if (!tGps.load(tConnection, tCondition)) {
				tGps = null;
			}
		} catch (final FPersistenceException tException) {
			mLogger.error("failed to find first trip", tException);
			tGps = null;
		} finally {
			releaseConnection(tConnection);
		}

		return tGps;
	}

	@Override
	public IGps findLastTripPosition(final ITrip pTrip) {
		IGps tGps = mGpsFactory.getObject();

		FConnection tConnection = null;
		try {
			tConnection = getConnection();
			// Same filter as the first-position lookup but descending, so the window 90 to 200
			// with fixes at 100, 150 and 180 yields 180.
			final ICondition tCondition = tConnection.createCondition().equals("imei", pTrip.getImei())
			        .between("gpstime", pTrip.getStartTime(), pTrip.getEndTime()).equals("fix", true)
			        .order_desc("gpstime").limit(1);

			if (!tGps.load(tConnection, tCondition)) {
				tGps = null;
			}
		} catch (final FPersistenceException tException) {
			mLogger.error("failed to find first trip", tException);
			tGps = null;
		} finally {
			releaseConnection(tConnection);
		}

		return tGps;
	}

	/**
	 * A lastgps row wins when found. A null from that path, whether no row or a caught error,
	 * falls through to findLastValidNormal.
	 */
	@Override
	public IGps findLastValid(final long pImei) {
		IGps tLastGps = null;

		if (mLastGpsExists) {
			tLastGps = this.findLastValidPreSelected(pImei);
		}

		if (tLastGps == null) {
			tLastGps = this.findLastValidNormal(pImei);
		}

		return tLastGps;
	}

	private IGps findLastValidPreSelected(final long pImei) {
		IGps tGps = null;

		FConnection tConnection = null;

		try {
			tConnection = this.getConnection();
			final FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);

			// Reads all lastgps columns for the IMEI, newest gpstime first, with no fix filter,
			// and lets the IGps fill itself from the result cursor.
			tQuery.newSource("lastgps");
			tQuery.addColumn("*");
			tQuery.getCondition().equals("imei", pImei).order_desc("gpstime").limit(1);

			final IResult tResult = tConnection.select(tQuery.toString());
			if (tResult.next()) {
				tGps = mGpsFactory.getObject();
				tGps.load(tResult);
			}

			tResult.close();
		} catch (final FPersistenceException tException) {
			mLogger.error("failed to find last valid gps from lastgps table", tException);
			tGps = null;
		} finally {
			this.releaseConnection(tConnection);
		}

		return tGps;
	}

	private IGps findLastValidNormal(final long pImei) {
		IGps tGps = mGpsFactory.getObject();
		FConnection tConnection = null;

		try {
			tConnection = this.getConnection();
			final ICondition tCondition = tConnection.createCondition();
			// Newest fix-flagged position for the IMEI, loaded through the entity's own
			// condition-based load.
			tCondition.equals("imei", pImei).equals("fix", true).order_desc("gpstime").limit(1);

			if (!tGps.load(tConnection, tCondition)) {
				tGps = null;
			}
		} catch (final FPersistenceException tException) {
			mLogger.error("failed to find last valid gps ", tException);
			tGps = null;
		} finally {
			this.releaseConnection(tConnection);
		}

		return tGps;
	}
}
