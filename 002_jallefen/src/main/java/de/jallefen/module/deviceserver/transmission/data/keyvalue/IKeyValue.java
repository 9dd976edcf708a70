/*
 * Contract for transmission data that carries a persisted id plus a string key and value, each
 * with a getter and setter.
 */
package de.jallefen.module.deviceserver.transmission.data.keyvalue;

import de.jallefen.module.deviceserver.transmission.data.ITransmissionData;

public interface IKeyValue extends ITransmissionData
{
	long getKeyValueId();

	void setKeyValueId(long pKeyValueId);

	String getKey();

	void setKey(String pKey);

	String getValue();

	void setValue(String pValue);
}
