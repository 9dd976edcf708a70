/*
 * Contract for key-value transmission data on top of ITransmissionData: a record id, a string key
 * and value, and a long timestamp, each with its own getter and setter.
 */
package de.jallefen.module.deviceserver.transmission.data.keyvalue;

import de.jallefen.module.deviceserver.transmission.data.ITransmissionData;

public interface IKeyValue
	extends ITransmissionData
{

	// @formatter:off
	// >>>> Methods -----------------------------------
	// @formatter:on

	// >>> Getters and Setters <<<
	public long getKeyValueId();

	public void setKeyValueId(long pKeyValueId);

	public String getKey();

	public void setKey(String pKey);

	public String getValue();

	public void setValue(String pValue);

	public long getTimestamp();

	public void setTimestamp(long timestamp);

}
