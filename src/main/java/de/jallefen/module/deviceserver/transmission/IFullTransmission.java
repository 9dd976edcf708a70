package de.jallefen.module.deviceserver.transmission;

import de.jallefen.module.deviceserver.transmission.data.ant.IAntData;
import de.jallefen.module.deviceserver.transmission.data.can.ICanData;
import de.jallefen.module.deviceserver.transmission.data.gps.IGpsQuality;
import de.jallefen.module.deviceserver.transmission.data.io.IInOut;
import de.jallefen.module.deviceserver.transmission.data.keyvalue.IKeyValue;

import java.util.ArrayList;

/**
 * Contract definition for all {@link ITransmission} classes which will hold
 * all tracking data instead of queued data.
 */
public interface IFullTransmission
	extends ITransmission {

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
	 * Returns the {@link IInOut} instance.
	 * 
	 * @return the {@link IInOut} instance. Null if not set.
	 */
	public abstract IInOut getInOut();

	/**
	 * Sets the {@link IInOut} instance.
	 * 
	 * @param ipInOut Instance to set.
	 */
	public abstract void setInOut(IInOut ipInOut);

	/**
	 * Returns {@link IKeyValue} pairs for this data point.
	 * @return The key value pairs for this data point.
	 */
	public abstract ArrayList<IKeyValue> getKeyValues();

	/**
	 * Sets the {@link IKeyValue} pairs for this data point.
	 * 
	 * @param pValues The new values for this data point.
	 */
	public abstract void setKeyValues(ArrayList<IKeyValue> pValues);

	/**
	 * Returns the IAntData instance.
	 * 
	 * @return IAntData instance or null if not set.
	 */
	public abstract IAntData getAntData();

	/**
	 * Sets the IAntData instance.
	 * 
	 * @param ipAntData Instance to set
	 */
	public abstract void setAntData(IAntData ipAntData);

	/**
	 * Returns the ICanData instance.
	 * 
	 * @return ICanData instance or null if not set.
	 */
	public abstract ICanData getCanData();

	/**
	 * Sets the ICanData instance.
	 * 
	 * @param ipCanData Instance to set
	 */
	public abstract void setCanData(ICanData ipCanData);

}
