/*
 * Key accessors shared by transmission data: each implementation is persistable and identified by
 * transmission id and IMEI.
 */
package de.jallefen.module.deviceserver.transmission.data;

import de.jallefen.entity.persistence.IPersistableEntity;

public interface ITransmissionData
extends IPersistableEntity
{
	public abstract long getTransmissionId();
	public abstract void setTransmissionId(long pTransmissionId);
	public abstract long getImei();
	public abstract void setImei(long pImei);
}
