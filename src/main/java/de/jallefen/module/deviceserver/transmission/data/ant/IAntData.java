/*
 * Accessors for the four ANT sensor values. It does not extend ITransmissionData; FAntData gets
 * the key accessors from its base class instead.
 */
package de.jallefen.module.deviceserver.transmission.data.ant;

public interface IAntData 
{
	public abstract int getHeartBeat();
	public abstract void setHeartBeat(int pHeartBeat);
	public abstract int getStepCount();
	public abstract void setStepCount(int pStepCount);
	public abstract int getCadence();
	public abstract void setCadence(int pCadence);
	public abstract int getRotations();
	public abstract void setRotations(int pRotations);
}
