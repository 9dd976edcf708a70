/*
 * Accessors for an event record. Extending ITransmissionData means each event also carries the
 * transmission id and IMEI that key it, alongside time, type, subtype and message.
 */
package de.jallefen.module.deviceserver.transmission.data.event;

import de.jallefen.module.deviceserver.transmission.data.ITransmissionData;

public interface IEvent
extends ITransmissionData
{
	public abstract long getEventTimestamp();
	public abstract void setEventTimestamp(long pEventTimestamp);
	public abstract EEventType getType();
	public abstract void setType(EEventType pType);
	public abstract String getSubType();
	public abstract void setSubType(String pSubType);
	public abstract String getMessage();
	public abstract void setMessage(String pMessage);
}
