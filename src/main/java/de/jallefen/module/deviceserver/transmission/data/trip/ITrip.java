/*
 * Persistable-entity contract for a trip. It declares getter and setter pairs for the id, imei,
 * name, start and end times, duration, distance, maximum speed, climb, dirty and complete flags,
 * and calories.
 */
package de.jallefen.module.deviceserver.transmission.data.trip;

import de.jallefen.entity.persistence.IPersistableEntity;

public interface ITrip extends IPersistableEntity
{
	long getTripId();

	void setTripId(long pTripId);

	long getImei();

	void setImei(long pImei);

	String getName();

	void setName(String pName);

	long getStartTime();

	void setStartTime(long pStartTime);

	long getEndTime();

	void setEndTime(long pEndTime);

	long getDuration();

	void setDuration(long pDuration);

	float getDistance();

	void setDistance(float pDistance);

	double getMaxSpeed();

	void setMaxSpeed(double pMaxSpeed);

	int getClimb();

	void setClimb(int pClimb);

	boolean isDirty();

	void setDirty(boolean pDirty);

	boolean isComplete();

	void setComplete(boolean pComplete);

	double getCalories();

	void setCalories(double pCalories);
}
