package de.jallefen.module.deviceserver.transmission;

import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.FKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an unparsed transmission when
 * waiting for command response.
 */
public interface ICommandTransmission
	extends ITransmission {
	/**
	 * Add an additional value to the {@link ICommandTransmission}.
	 * 
	 * @param ipKey Name of value
	 * @param ipValue Value 
	 */
	public abstract void addValue(String ipKey, String ipValue);

	/**
	 * Retrieves a value which was added earlier with {@link #addValue(String, String)}.
	 * 
	 * @param ipKey Key to use
	 * @return Value
	 */
	public abstract String getValue(String ipKey);

	/**
	 * Retrieves a value which was added earlier with {@link #addValue(String, String)}. If the
	 * key was found, the entry gets removed from the list.
	 * 
	 * @param ipKey Name of value
	 * @return Value, null if not found.
	 */
	public abstract String getAndRemoveValue(String ipKey);

	/**
	 * Checks if the specified key is available in the {@link ICommandTransmission}.
	 * 
	 * @param ipKey Name of value
	 * @return True if a value exists for the specified key.
	 */
	public abstract boolean hasValue(String ipKey);

	/**
	 * Adds the content data info to the {@link ICommandTransmission}.
	 * 
	 * @param ipContentData Content data info to set
	 */
	public abstract void addContentData(String ipContentData);

	/**
	 * Returns the content data of the transmission.
	 * 
	 * @return List of content data
	 */
	public abstract List<String> getContentData();

	/**
	 * Returns the {@link IGpsQuality} instance.
	 * 
	 * @return the {@link IGpsQuality} instance. Null if not set.
	 */
	public abstract IGpsQuality getGpsQuality();

	/**
	 * Sets the {@link IGpsQuality} instance.
	 * 
	 * @param ipGpsQuality Instance to set.
	 */
	public abstract void setGpsQuality(IGpsQuality ipGpsQuality);

	/**
	 * @return the commandId
	 */
	public abstract long getCommandId();

	/**
	 * @param ipCommandId the commandId to set
	 */
	public abstract void setCommandId(long ipCommandId);

	/**
	 * @return the partiallyDecoded
	 */
	public abstract boolean isPartiallyDecoded();

	/**
	 * @param ipPartiallyDecoded the partiallyDecoded to set
	 */
	public abstract void setPartiallyDecoded(boolean ipPartiallyDecoded);

	/**
	 * @return the ignoreTransmission
	 */
	public abstract boolean isIgnoreTransmission();

	/**
	 * @param ipIgnoreTransmission the ignoreTransmission to set
	 */
	public abstract void setIgnoreTransmission(boolean ipIgnoreTransmission);

	/**
	 * @return the inOut
	 */
	public abstract IInOut getInOut();

	/**
	 * @param ipInOut the inOut to set
	 */
	public abstract void setInOut(IInOut ipInOut);

	/**
	 * @return the values
	 */
	public abstract ArrayList<FKeyValue> getValues();

	/**
	 * @param ipValuesMap the values to set
	 */
	public abstract void setValues(ArrayList<FKeyValue> ipValuesMap);

	/**
	 * @return the rawData
	 */
	public abstract List<String> getRawData();

	/**
	 * @param ipRawData the rawData to set
	 */
	public abstract void setRawData(List<String> ipRawData);

	/**
	 * Sets the keys which shall be ignored.
	 * 
	 * @param ipIgnoreKeys Comma-separated string of keys to ignore
	 */
	public abstract void setIgnoreKeys(String ipIgnoreKeys);
}
