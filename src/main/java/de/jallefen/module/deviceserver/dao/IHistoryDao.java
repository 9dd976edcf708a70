/*
 * Single operation that checks a map of history transmission parts against a reference time.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;

import java.util.Map;

public interface IHistoryDao {

	void checkHistoryParts(long timeRef, Map<Long, FHistoryTransmissionPart> historyTransmissionMap);

}
