/*
 * Accessors for a CAN payload held as one string.
 */
package de.jallefen.module.deviceserver.transmission.data.can;

public interface ICanData 
{
	public abstract String getCanData();
	public abstract void setCanData(String pCanData);
}
