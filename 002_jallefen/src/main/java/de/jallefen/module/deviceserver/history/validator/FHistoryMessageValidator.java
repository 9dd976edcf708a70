/*
 * Filters a batch of history parts down to the ones not yet stored for the device. Parts without a
 * GPS fix pass straight through. Parts with a fix are keyed by GPS timestamp, and one query on
 * transmissions joined with gps removes every key already recorded for the IMEI. The result lists
 * the pass-through parts first, then the unsaved fixed parts in hash-map order, so the input order
 * is not kept.
 */
package de.jallefen.module.deviceserver.history.validator;

import de.jallefen.FException;
import de.jallefen.module.deviceserver.FDeviceServerConfig;
import de.jallefen.module.deviceserver.history.FHistoryException;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.persistence.FConnection;
import de.jallefen.persistence.FPersistenceManager;
import de.jallefen.persistence.IResult;
import de.jallefen.persistence.query.EQueryType;
import de.jallefen.persistence.query.FQuery;
import de.jallefen.persistence.query.ICondition;
import de.jallefen.util.FStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FHistoryMessageValidator
{
	public List<FHistoryTransmissionPart> validateHistoryParts(List<FHistoryTransmissionPart> pHistoryParts) throws FHistoryException 
	{
		// if list empty ... return it
		if (pHistoryParts.isEmpty())
			return pHistoryParts;
		
		List<FHistoryTransmissionPart> tRemainingHistoryParts = new ArrayList<FHistoryTransmissionPart>();
		// put unsaved parts to hash map
		Map<Long, FHistoryTransmissionPart> tPartsToCheck = new HashMap<Long, FHistoryTransmissionPart>();
		for (FHistoryTransmissionPart tHistoryPart: pHistoryParts)
		{
			if (tHistoryPart.getGps() != null && tHistoryPart.getGps().isFix())
			{
				// The map is keyed by timestamp, so a later part with the same timestamp replaces
				// an earlier one and only one of them can be returned.
				tPartsToCheck.put(tHistoryPart.getGps().getGpsTimestamp(), tHistoryPart);
			}
			else
			{
				tRemainingHistoryParts.add(tHistoryPart);
			}
		}
		
		if (tPartsToCheck.isEmpty())
			return tRemainingHistoryParts;
		
		// check for remaining entries in database
		FPersistenceManager tPersistenceManager = FPersistenceManager.getInstance();
		FConnection tConnection = null;
		try
		{
			tConnection = tPersistenceManager.getConnection(FDeviceServerConfig.getInstance().getDatabase(), this);

			// The IMEI comes from the first part, so all parts in the batch are expected to belong
			// to one device.
			long tImei = pHistoryParts.get(0).getImei();
			String tTimestamps = FStringUtils.collectionToCommaDelimitedString(tPartsToCheck.keySet());

			FQuery tQuery = tConnection.createQuery(EQueryType.SELECT);
			tQuery.newSource("transmissions").joinInner("gps", tConnection.createCondition().equalsField("transmissions.transmissionid", "gps.transmissionid"));
			tQuery.addColumn("DISTINCT gps.gpstime");

			ICondition tCondition = tQuery.getCondition();
			tCondition.equals("transmissions.imei", tImei).in("gps.gpstime", tTimestamps);

			IResult tResult = tConnection.select(tQuery.toString());
			while (tResult.next())
			{
					// Each timestamp found in the database drops its part. For example, fixed
					// parts at 100 and 200 with 100 already stored leave only the part at 200.
					tPartsToCheck.remove(tResult.getLong("gpstime"));
			}
			tResult.close();
		}
		catch (FException tException)
		{
			// Any persistence failure is wrapped here, and the finally block still returns the
			// connection to the manager.
			throw new FHistoryException("error during validating history entries", tException);
		}
		finally
		{
			if (tConnection != null)
				tPersistenceManager.releaseConnection(tConnection);
		}
		
		tRemainingHistoryParts.addAll(tPartsToCheck.values());
		return tRemainingHistoryParts;
	}
}
