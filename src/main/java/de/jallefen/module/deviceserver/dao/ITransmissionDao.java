/*
 * Transmission DAO keyed by transmission id and IMEI. It adds lookups by transmission id, event
 * transmissions between two limits, the last fixed or last valid transmission of an IMEI, filtered
 * lists, and the key/value pairs of the last valid one; the generic overloads take the entity
 * class to return.
 */
package de.jallefen.module.deviceserver.dao;

import de.jallefen.module.deviceserver.dao.filter.FTransmissionFilter;
import de.jallefen.module.deviceserver.dao.keys.FTransmissionKey;
import de.jallefen.module.deviceserver.transmission.ITransmission;
import de.jallefen.module.deviceserver.transmission.data.event.EEventType;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.IKeyValue;
import de.jallefen.persistence.dao.IDao;

import java.util.List;

public interface ITransmissionDao extends IDao<ITransmission, FTransmissionKey> {

    ITransmission findByTransmissionId(long pTransmissionId);

    /**
     * pEvent is varargs, so zero or more event types may be passed.
     */
    List<ITransmission> findEventTransmissions(long pLowerLimit, long pUpperLimit, long pImei, EEventType... pEvent);

    ITransmission findLastWithFix(long pImei);

    ITransmission findLastValid(long pImei);

    <T extends ITransmission> T findLastValid(Class<T> pEntityClass, long pImei);

    List<ITransmission> findFiltered(FTransmissionFilter pFilter);

    <T extends ITransmission> List<T> findFiltered(Class<T> pEntityClass, FTransmissionFilter pFilter);

    List<? extends IKeyValue> findLastValidKeyValues(long pImei);
}
