/*
 * Data access for transmissions keyed by FTransmissionKey. It adds lookups by transmission id, the
 * last valid or last fixed transmission per IMEI, event transmissions within a start time and
 * timespan for any number of event types, and filtered queries. The Class overloads return results
 * typed as the given ITransmission subtype.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.dao.filter.FTransmissionFilter;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.ITransmission;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.persistence.dao.IDao;

import java.util.List;

public interface ITransmissionDao extends IDao<ITransmission, FTransmissionKey> {

	ITransmission findByTransmissionId(long pTransmissionId);
	
	List<ITransmission> findEventTransmissions(long pImei, long pStartTime, long pTimespan, EEventType... pEvents);
	
	ITransmission findLastWithFix(long pImei);
	
	/**
	 * @param pImei imei of device
	 * @return last valid transmission or null iff not existent
	 */
	ITransmission findLastValid(long pImei);
	
	<T extends ITransmission> T findLastValid(Class<T> pClass, long pImei);
	
	List<ITransmission> findFiltered(FTransmissionFilter pFilter);
	
	<T extends ITransmission> List<T> findFiltered(Class<T> pClass, FTransmissionFilter pFilter);
	
}
