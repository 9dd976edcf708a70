/*
 * Describes one device transmission as a persistable entity. It covers its key (transmission id
 * and IMEI), a timestamp, short content and source codes, validity and history flags, and one
 * attached GPS record and one event.
 */
package de.jallefen.module.deviceserver.transmission;

import de.jallefen.entity.persistence.IPersistableEntity;
import de.jallefen.module.deviceserver.transmission.data.event.IEvent;
import de.jallefen.module.deviceserver.transmission.data.gps.IGps;

public interface ITransmission 
extends IPersistableEntity
{
	/**
	 * Factory methods give callers a GPS or event object of the implementation's own type, which
	 * can then be filled and handed to setGps or setEvent.
	 */
	public abstract IGps createGps();
	public abstract IEvent createEvent();
	
	public long getTransmissionId();
	public void setTransmissionId(long pTransmissionId);
	public long getImei();
	public void setImei(long pImei);
	public long getTransmissionTimestamp();
	public void setTransmissionTimestamp(long pTransmissionTimestamp);
	public short getContent();
	public void setContent(short pContent);
	public short getSource();
	public void setSource(short pSource);
	public boolean isValid();
	public void setValid(boolean pValid);
	public boolean isHistory();
	public void setHistory(boolean pHistory);
	
	public IGps getGps();
	public void setGps(IGps pGps);
	public IEvent getEvent();
	public void setEvent(IEvent pEvent);
}
